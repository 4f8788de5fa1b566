/*
 * Computes a linear gradient of a gray-level BufferedImage or a DV volume. Each output value is
 * the sum of its neighbours, each multiplied by its weight in a 2D or 3D structuring element, and
 * one correction mode chosen by HowCorrect is applied before the result buffer is written. Each
 * public Filter call checks its inputs, sums the negative and positive weights into CoefNeg and
 * CoefPos, and dispatches on data type and weight kind to one of three private routines for images
 * or three for DVs. These routines split rows (2D) or layers (3D) into nbCPU bands. Each band goes
 * to a pooled worker thread writing into a shared temporary array, and the routine waits on the
 * nbFreeThreads counter until every worker reports back. The temporary array is then corrected in
 * place and converted into the result's data buffer, channel by channel for a DV.
 */
package processing.filters.gradients;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import dv.DV;
import dv.DvNew;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.DynamicExpansion;

import utils.memory.Allocator;

/**
 * Digital Signal: gradient of an input image or DV, computed as the weighted sum of the neighbours given by the structuring element.
 *
 * @see #HowCorrect(int)
 */
public class Gradient implements MorphoFilter, SignalGradient {

    /**
     * Obtained from Allocator.Instance(). It supplies the temporary int and double arrays that
     * hold the raw sums, and takes them back through Release once the result is written.
     */
    private final Allocator allocator = Allocator.Instance();
    /** Correction action to apply to the final result */
    private int HowCorrect = NONE;
    /**
     * Sum of the negative weights and sum of the non-negative weights of the current element, set
     * by FindCoefSum or FindCoefSum3D at the start of each Filter call. The integer-data routines
     * scale them by MAX to get the range passed to the dynamic expansion. The real-data routines
     * overwrite them with fixed bounds.
     */
    private double CoefNeg = 0, CoefPos = 0;
    /**
     * Performs the dynamic expansion corrections. Kill releases it and sets it to null, so those
     * corrections cannot run on this instance afterwards.
     */
    private DynamicExpansion de = new DynamicExpansion();
    /**
     * Supplies the minimum and maximum of the double results, which the real-data routines pass to
     * the dynamic expansion as the range of the data.
     */
    private ArrayFeatures AF = new ArrayFeatures();
    /**
     * 2D element used by the image paths. It is set through setStructuringElement, the
     * element-taking Filter overloads or Parameters, and the image Filter requires it to be
     * non-null.
     */
    private StructuringElement se = null;
    /**
     * 3D element used by the DV paths. The DV Filter throws NullPointerException while it is null.
     */
    private StructuringElement3D se3d = null;
    /**
     * Largest value the integer result type can hold. The integer routines reassign it from the
     * result type before each correction, so 255 is only the value before the first call.
     */
    private int MAX = 255;

    public Gradient() {
    }

    /**
     * Stops every pooled worker of all six kinds by calling its Kill, which wakes it so it leaves
     * its run loop. The pool arrays are then nulled, so a later Filter would build fresh pools.
     * Because de and AF are also cleared, treat the instance as finished after this call.
     */
    @Override
    public void Kill() {
        // Each slot is nulled after its worker is killed, and the array after that, so the
        // pool-size check in the routines sees null.
        if (imintintthreads != null) {
            for (int i = 0; i < imintintthreads.length; i++) {
                imintintthreads[i].Kill();
                imintintthreads[i] = null;
            }
            imintintthreads = null;
        }
        if (imintdoublethreads != null) {
            for (int i = 0; i < imintdoublethreads.length; i++) {
                imintdoublethreads[i].Kill();
                imintdoublethreads[i] = null;
            }
            imintdoublethreads = null;
        }
        if (imdoubleintthreads != null) {
            for (int i = 0; i < imdoubleintthreads.length; i++) {
                imdoubleintthreads[i].Kill();
                imdoubleintthreads[i] = null;
            }
            imdoubleintthreads = null;
        }
        if (dvintintthreads != null) {
            for (int i = 0; i < dvintintthreads.length; i++) {
                dvintintthreads[i].Kill();
                dvintintthreads[i] = null;
            }
            dvintintthreads = null;
        }
        if (dvdoubleintthreads != null) {
            for (int i = 0; i < dvdoubleintthreads.length; i++) {
                dvdoubleintthreads[i].Kill();
                dvdoubleintthreads[i] = null;
            }
            dvdoubleintthreads = null;
        }
        if (dvintdoublethreads != null) {
            for (int i = 0; i < dvintdoublethreads.length; i++) {
                dvintdoublethreads[i].Kill();
                dvintdoublethreads[i] = null;
            }
            dvintdoublethreads = null;
        }
        se = null;
        se3d = null;
        // de is killed and cleared and AF cleared, so any dynamic expansion attempted afterwards
        // throws NullPointerException.
        de.Kill();
        de = null;
        AF = null;
    }

    /**
     * Allocates the result with ImageNew.Same(source) and fills it. The element is stored on this
     * instance, so it stays the current one for later calls without an element.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        BufferedImage res = ImageNew.Same(source);
        Filter(source, se, res, nbCPU);
        return res;
    }

    /**
     * Replaces the stored 2D element before filtering, so later calls that omit the element reuse
     * this one.
     */
    @Override
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }
    /**
     * Messages for the dimension check and the missing-element check of the image Filter.
     */
    private static final String TypeError = "Images source and result must have identic dimensions.";
    private static final String SEError = "Any structuring element defined.";

    /**
     * Filters with the element already stored, into a new image created by ImageNew.Same(source).
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage res = ImageNew.Same(source);
        Filter(source, res, nbCPU);
        return res;
    }

    /**
     * All checks run before any work: a colored source or result, unequal dimensions and a null
     * element are rejected. The dispatch looks at the source type only. The result type is checked
     * later by the chosen routine, after the workers have already run.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage Result, int nbCPU) {
        if (ImageTools.isColored(source) || ImageTools.isColored(Result)) {
            throw new IllegalArgumentException("Only gray level or binary images supported.");
        }
        if (!ImageTools.areDimensionsEqual(source, Result)) {
            throw new IllegalArgumentException(TypeError);
        }
        if (se == null) {
            throw new NullPointerException(SEError);
        }
        // Positions depend on the row width, so they are recomputed on every call. Workers add
        // each neighbour's Pos to an index in the flattened pixel buffer of this width.
        se.PreComputePositions(source.getWidth());
        // Must run before the private routines, which read CoefNeg and CoefPos to build the
        // dynamic expansion range.
        FindCoefSum();
        // Byte or ushort gray, and TYPE_CUSTOM with an int buffer, go to the integer-data
        // routines, split by whether the element has integer weights. TYPE_CUSTOM with a float or
        // double buffer accepts only integer weights. Any other type or buffer type throws.
        switch (source.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                if (se.hasIntWeights()) {
                    FilterIntSEIntData(source, Result, nbCPU);
                } else {
                    FilterDoubleSEIntData(source, Result, nbCPU);
                }
                break;
            case BufferedImage.TYPE_CUSTOM:
                switch (source.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        if (se.hasIntWeights()) {
                            FilterIntSEIntData(source, Result, nbCPU);
                        } else {
                            FilterDoubleSEIntData(source, Result, nbCPU);
                        }
                        break;
                    case DataBuffer.TYPE_FLOAT:
                    case DataBuffer.TYPE_DOUBLE:
                        if (se.hasIntWeights()) {
                            FilterIntSEDoubleData(source, Result, nbCPU);
                        } else {
                            throw new IllegalStateException("Configuration Double SE Double/Float Data not supported (yet)");
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }
    /**
     * Pool of workers for integer weights on integer data, kept between calls and rebuilt when
     * nbCPU changes.
     */
    private Image_Gradient_IntSE_Intdata_Thread imintintthreads[] = null;

    /**
     * Runs integer weights over byte, ushort or int pixels into an int array of width*height, one
     * band of rows per worker, then corrects it and converts it into Result. Rows are split with
     * step = height / nbCPU, and the last worker takes the remainder. For height 10 and nbCPU 3,
     * step is 3 and the bands are [0,3), [3,6) and [6,10). When nbCPU exceeds height, step is 0,
     * so every worker but the last gets an empty band. nbCPU must be at least 1, because zero
     * makes the division throw ArithmeticException.
     */
    private void FilterIntSEIntData(BufferedImage source, BufferedImage Result, int nbCPU) {
        int width = source.getWidth(), height = source.getHeight(), length = width * height, i, step = height / nbCPU;
        int tmpres[] = allocator.newIntArray(length);
        // Workers are reused across calls and are recreated only when the CPU count changes.
        // Workers replaced here are killed first, which ends them.
        if (imintintthreads == null || imintintthreads.length != nbCPU) {
            // Reset before starting, so the wait below counts only the new workers. Each new
            // worker calls addFreeThread once, when it first parks on its lock.
            nbFreeThreads = 0;
            if (imintintthreads != null)
                for (i = 0; i < imintintthreads.length; i++)
                    imintintthreads[i].Kill();
            imintintthreads = null;
            imintintthreads = new Image_Gradient_IntSE_Intdata_Thread[nbCPU];
            for (i = 0; i < nbCPU; i++) {
                imintintthreads[i] = new Image_Gradient_IntSE_Intdata_Thread();
                imintintthreads[i].start();
            }
            // Waits until every new worker is parked. A worker increments the counter while
            // holding its own lock and releases that lock only inside lock.wait, so a later notify
            // on that lock cannot arrive before the worker waits and be lost.
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The counter sits at nbCPU after the previous wait. Setting it back to 0 makes the wait
        // below end only when every worker has finished this band and parked again.
        nbFreeThreads = 0;
        for (i = 0; i < nbCPU - 1; i++) {
            // Conditions are stored before the notify, and the worker reads them only after it
            // wakes. Each worker writes only rows of its own band, so the bands in the shared
            // tmpres never overlap.
            imintintthreads[i].setConditions(source, tmpres, se, i * step, (i + 1) * step);
            synchronized (imintintthreads[i].lock) {
                imintintthreads[i].lock.notify();
            }
        }
        // After the loop i equals nbCPU - 1, so the last worker gets the band up to height and
        // absorbs the rows left over by the integer division.
        imintintthreads[i].setConditions(source, tmpres, se, i * step, height);
        synchronized (imintintthreads[i].lock) {
            imintintthreads[i].lock.notify();
        }
        // A worker calls addFreeThread when it returns to its wait, so reaching nbCPU means every
        // band of tmpres has been computed.
        synchronized (this) {
            while (nbFreeThreads != nbCPU) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // MAX depends only on the result type and bounds the corrections below. A TYPE_CUSTOM int
        // result uses the whole positive int range.
        switch (Result.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                MAX = 255;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                MAX = 65535;
                break;
            case BufferedImage.TYPE_CUSTOM:
                MAX = Integer.MAX_VALUE;
                break;
            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }
        // With inputs in 0..MAX, the raw sums lie between CoefNeg*MAX and CoefPos*MAX. For weights
        // {-1, 1} and MAX 255, the casts give (int)(-255.5) = -255 and (int)(255.5) = 255. The
        // ±0.5 before truncation toward zero rounds each bound away from zero.
        switch (HowCorrect) {
            case NONE: //no correction
                break;
            case DYNAMIC_EXPANSION:
            case ABS_AND_DYNAMIC_EXPANSION: // as 1 and minimum =0
                // After absolute values no sum is negative, and each magnitude is bounded by the
                // larger of -CoefNeg and CoefPos. Weights {-2, 1} give CoefNeg -2 and CoefPos 1,
                // which become 0 and 2, so with MAX 255 the range is (int)(-0.5) = 0 to
                // (int)(510.5) = 510. The fields are rebuilt by FindCoefSum on the next Filter
                // call.
                if (HowCorrect == ABS_AND_DYNAMIC_EXPANSION) {
                    ArrayArithmetic.Abs(tmpres, tmpres);
                    CoefPos = Math.max(-CoefNeg, CoefPos);
                    CoefNeg = 0;
                }
                // The first pair passed to de.Filter is the expected range of the raw sums, and
                // the second pair is 0 and MAX.
                de.Filter(tmpres, tmpres, (int) (CoefNeg * MAX - 0.5), (int) (CoefPos * MAX + 0.5), 0, MAX);
                break;
            //Truncate the negative and positive values >MAX
            case CUT_EXCESS:
                // Per the truncation comment above, values above MAX become MAX and values below 0
                // become 0. With MAX 255, -12 becomes 0 and 300 becomes 255.
                ArrayComparator.Compare(tmpres, "<=", MAX, tmpres, MAX, tmpres);
                ArrayComparator.Compare(tmpres, ">=", 0, tmpres, 0, tmpres);
                break;
            case ABS:
                ArrayArithmetic.Abs(tmpres, tmpres);
                break;
            default:
                throw new IllegalArgumentException("Correction value unknown.");
        }
        // The conversion depends on the result buffer. Byte and ushort gray results go through
        // ArrayConverter, and a TYPE_CUSTOM int buffer receives a direct copy of all width*height
        // values.
        switch (Result.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                ArrayConverter.IntToByte(tmpres, ((DataBufferByte) Result.getRaster().getDataBuffer()).getData());
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                ArrayConverter.IntToShort(tmpres, ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData());
                break;
            case BufferedImage.TYPE_CUSTOM:
                switch (Result.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        System.arraycopy(tmpres, 0, ((DataBufferInt) Result.getRaster().getDataBuffer()).getData(), 0, length);
                        // Released here because the return skips the release at the end of the
                        // method.
                        tmpres = allocator.Release(tmpres);
                        return;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
        tmpres = allocator.Release(tmpres);
    }
    /**
     * Pool of workers for real weights on integer data, managed the same way as the integer-weight
     * pool.
     */
    private Image_Gradient_DoubleSE_Intdata_Thread imdoubleintthreads[] = null;

    /**
     * Same flow as the integer-weight routine, except that each worker sums real-weighted
     * neighbours in a double row buffer and converts the row into this int array. CoefNeg and
     * CoefPos are real sums here, and the range is rounded by the same ±0.5 and truncation. For
     * weights {-0.5, 0.5} and MAX 255, the range is (int)(-128.0) = -128 to (int)(128.0) = 128.
     */
    private void FilterDoubleSEIntData(BufferedImage source, BufferedImage Result, int nbCPU) {
        int width = source.getWidth(), height = source.getHeight(), length = width * height, i;
        int tmpres[] = allocator.newIntArray(length);
        // Workers are created and started only when there is no pool or its size differs from
        // nbCPU. The old workers are killed first.
        if (imdoubleintthreads == null || imdoubleintthreads.length != nbCPU) {
            nbFreeThreads = 0;
            if (imdoubleintthreads != null)
                for (i = 0; i < imdoubleintthreads.length; i++)
                    imdoubleintthreads[i].Kill();
            imdoubleintthreads = null;
            imdoubleintthreads = new Image_Gradient_DoubleSE_Intdata_Thread[nbCPU];
            for (i = 0; i < nbCPU; i++) {
                imdoubleintthreads[i] = new Image_Gradient_DoubleSE_Intdata_Thread();
                imdoubleintthreads[i].start();
            }
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        nbFreeThreads = 0;
        // Rows are banded as in the integer-weight routine, with the last band ending at height.
        // nbCPU of zero makes this division throw ArithmeticException.
        int step = height / nbCPU;
        for (i = 0; i < nbCPU - 1; i++) {
            imdoubleintthreads[i].setConditions(source, tmpres, se, i * step, (i + 1) * step);
            synchronized (imdoubleintthreads[i].lock) {
                imdoubleintthreads[i].lock.notify();
            }
        }
        imdoubleintthreads[i].setConditions(source, tmpres, se, i * step, height);
        synchronized (imdoubleintthreads[i].lock) {
            imdoubleintthreads[i].lock.notify();
        }
        synchronized (this) {
            while (nbFreeThreads != nbCPU) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        switch (Result.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                MAX = 255;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                MAX = 65535;
                break;
            case BufferedImage.TYPE_CUSTOM:
                MAX = Integer.MAX_VALUE;
                break;
            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }
        switch (HowCorrect) {
            case NONE: //no correction
                break;
            case DYNAMIC_EXPANSION:
            case ABS_AND_DYNAMIC_EXPANSION: // as 1 and minimum =0
                if (HowCorrect == ABS_AND_DYNAMIC_EXPANSION) {
                    ArrayArithmetic.Abs(tmpres, tmpres);
                    CoefPos = Math.max(-CoefNeg, CoefPos);
                    CoefNeg = 0;
                }
                de.Filter(tmpres, tmpres, (int) (CoefNeg * MAX - 0.5), (int) (CoefPos * MAX + 0.5), 0, MAX);
                break;
            //Truncate the negative and positive values >MAX
            case CUT_EXCESS:
                ArrayComparator.Compare(tmpres, "<=", MAX, tmpres, MAX, tmpres);
                ArrayComparator.Compare(tmpres, ">=", 0, tmpres, 0, tmpres);
                break;
            case ABS:
                ArrayArithmetic.Abs(tmpres, tmpres);
                break;
            default:
                throw new IllegalArgumentException("Correction value unknown.");
        }
        switch (Result.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                ArrayConverter.IntToByte(tmpres, ((DataBufferByte) Result.getRaster().getDataBuffer()).getData());
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                ArrayConverter.IntToShort(tmpres, ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData());
                break;
            case BufferedImage.TYPE_CUSTOM:
                switch (Result.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        System.arraycopy(tmpres, 0, ((DataBufferInt) Result.getRaster().getDataBuffer()).getData(), 0, length);
                        tmpres = allocator.Release(tmpres);
                        return;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
        tmpres = allocator.Release(tmpres);
    }
    /**
     * Pool of workers for integer weights on float or double pixels.
     */
    private Image_Gradient_IntSE_Doubledata_Thread imintdoublethreads[] = null;

    /**
     * Computes into a double array of width*height, one row band per worker. The result must be
     * TYPE_CUSTOM with a float or double buffer, and any other result throws after the workers
     * have run. The weight sums from FindCoefSum are not used here: CoefNeg and CoefPos are
     * overwritten with the bounds of the result's element type.
     */
    private void FilterIntSEDoubleData(BufferedImage source, BufferedImage Result, int nbCPU) {
        int width = source.getWidth(), height = source.getHeight(), length = width * height, i;
        double tmpres[] = allocator.newDoubleArray(length);
        int step = height / nbCPU;
        // The pool is rebuilt only on a missing pool or a changed nbCPU, as in the integer
        // routines.
        if (imintdoublethreads == null || imintdoublethreads.length != nbCPU) {
            nbFreeThreads = 0;
            if (imintdoublethreads != null)
                for (i = 0; i < imintdoublethreads.length; i++)
                    imintdoublethreads[i].Kill();
            imintdoublethreads = null;
            imintdoublethreads = new Image_Gradient_IntSE_Doubledata_Thread[nbCPU];
            for (i = 0; i < nbCPU; i++) {
                imintdoublethreads[i] = new Image_Gradient_IntSE_Doubledata_Thread();
                imintdoublethreads[i].start();
            }
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reset so the wait below counts only completions of this call's bands.
        nbFreeThreads = 0;
        for (i = 0; i < nbCPU - 1; i++) {
            imintdoublethreads[i].setConditions(source, tmpres, se, i * step, (i + 1) * step);
            synchronized (imintdoublethreads[i].lock) {
                imintdoublethreads[i].lock.notify();
            }
        }
        // The last worker's band ends at height, taking the rows left by height / nbCPU.
        imintdoublethreads[i].setConditions(source, tmpres, se, i * step, height);
        synchronized (imintdoublethreads[i].lock) {
            imintdoublethreads[i].lock.notify();
        }
        synchronized (this) {
            while (nbFreeThreads != nbCPU) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        switch (Result.getType()) {
            case BufferedImage.TYPE_CUSTOM:
                switch (Result.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_FLOAT:
                        CoefPos = 3.4028234663852886E38;//Float.MAX_VALUE;
                        CoefNeg = -3.4028234663852886E38;//-Float.MAX_VALUE;
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        CoefPos = Double.MAX_VALUE;
                        CoefNeg = -1.7976931348623157E308;//-Double.MAX_VALUE;
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported DataBuffer type.");
                }
                switch (HowCorrect) {
                    case NONE: //no correction
                        break;
                    case DYNAMIC_EXPANSION:
                    case ABS_AND_DYNAMIC_EXPANSION: // as 1 and minimum =0
                        // After absolute values the lower bound becomes 0. The second pair is then
                        // (0, Float.MAX_VALUE) or (0, Double.MAX_VALUE).
                        if (HowCorrect == ABS_AND_DYNAMIC_EXPANSION) {
                            ArrayArithmetic.Abs(tmpres, tmpres);
                            CoefNeg = 0;
                        }
                        // The first pair is the data's actual minimum and maximum found by AF. The
                        // second pair is the bounds set from the result buffer type.
                        de.Filter(tmpres, tmpres, AF.Minimum(tmpres), AF.Maximum(tmpres), CoefNeg, CoefPos);
                        break;
                    case CUT_EXCESS:
                        throw new java.lang.UnsupportedOperationException("Correction value not implemented (yet)");
                    case ABS:
                        ArrayArithmetic.Abs(tmpres, tmpres);
                        break;
                    default:
                        throw new IllegalArgumentException("Correction value unknown.");
                }
                // Float results receive values narrowed by DoubleToFloat. Double results receive a
                // direct copy of width*height values.
                switch (Result.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_FLOAT:
                        ArrayConverter.DoubleToFloat(tmpres, ((DataBufferFloat) Result.getRaster().getDataBuffer()).getData());
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        System.arraycopy(tmpres, 0, ((DataBufferDouble) Result.getRaster().getDataBuffer()).getData(), 0, length);
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }
        tmpres = allocator.Release(tmpres);
    }
    /**
     * Pools for the DV routines, one per weight and data kind, rebuilt like the image pools when
     * nbCPU changes.
     */
    private DV_Gradient_IntSE_Intdata_Thread dvintintthreads[] = null;
    private DV_Gradient_DoubleSE_Intdata_Thread dvdoubleintthreads[] = null;

    /**
     * Stores the 3D element on this instance, then filters into a new DV created by
     * DvNew.Same(source).
     */
    @Override
    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        setStructuringElement3D(se);
        return Filter(source, nbCPU);
    }

    /**
     * Replaces the stored 3D element, so later calls that omit the element keep using it.
     */
    @Override
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        setStructuringElement3D(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Uses the stored 3D element and returns a new DV shaped like the source.
     */
    @Override
    public DV Filter(DV source, int nbCPU) {
        DV dvres = DvNew.Same(source);
        Filter(source, dvres, nbCPU);
        return dvres;
    }

    /**
     * Requires se3d to be set. PreComputePositions(SizeX, SizeY) prepares the flattened offsets
     * for this volume's row and layer size, and FindCoefSum3D sets CoefNeg and CoefPos before
     * dispatch. Byte and short data go to the integer-data routines by weight kind. Double data
     * accepts only integer weights, and any other DV type throws.
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        if (se3d == null) {
            throw new NullPointerException("Any 3D structuring element defined.");
        }
        se3d.PreComputePositions(source.SizeX, source.SizeY);
        FindCoefSum3D();
        switch (source.Type) {
            case DV.TYPE_BYTE_GRAY:
            case DV.TYPE_SHORT_GRAY:
                if (se3d.hasIntWeights()) {
                    FilterIntSEIntData(source, result, nbCPU);
                } else {
                    FilterDoubleSEIntData(source, result, nbCPU);
                }
                break;
            case DV.TYPE_DOUBLE_GRAY:
                if (se3d.hasIntWeights()) {
                    FilterIntSEDoubleData(source, result, nbCPU);
                } else {
                    throw new java.lang.UnsupportedOperationException("Configuration not supported: Double SE and Double data.");
                }
                break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }
    }
    private DV_Gradient_IntSE_Doubledata_Thread dvintdoublethreads[] = null;

    /**
     * DV filtering with an integer weighted SE on byte or short data, channel by channel.
     */
    private void FilterIntSEIntData(DV source, DV result, int nbCPU) {
        // Reuses one int array of source.Length for every channel. Each pass sets the worker
        // conditions with channel c, waits for all bands, corrects, and converts into channel c of
        // result. Layers are split with step = SizeZ / nbCPU, and the last worker runs up to
        // SizeZ. For SizeZ 10 and nbCPU 4, step is 2 and the bands are [0,2), [2,4), [4,6) and
        // [6,10). nbCPU of zero makes the division throw ArithmeticException.
        int i, step, c, depth = source.SizeZ, length = source.Length, channel = source.Channel;
        int tmpres[] = allocator.newIntArray(length);
        step = depth / nbCPU;
        // The pool is created once per nbCPU value and waited on until every new worker has
        // parked, exactly as in the image routines.
        if (dvintintthreads == null || dvintintthreads.length != nbCPU) {
            nbFreeThreads = 0;
            if (dvintintthreads != null)
                for (i = 0; i < dvintintthreads.length; i++)
                    dvintintthreads[i].Kill();
            dvintintthreads = null;
            dvintintthreads = new DV_Gradient_IntSE_Intdata_Thread[nbCPU];
            for (i = 0; i < nbCPU; i++) {
                dvintintthreads[i] = new DV_Gradient_IntSE_Intdata_Thread();
                dvintintthreads[i].start();
            }
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // MAX comes from the result type and stays fixed for all channels. Only byte and short DV
        // results are accepted, and this check runs before any band is computed.
        switch (result.Type) {
            case DV.TYPE_BYTE_GRAY:
                MAX = 255;
                break;
            case DV.TYPE_SHORT_GRAY:
                MAX = 65535;
                break;
            default:
                throw new IllegalArgumentException("Unsupported DV type.");
        }
        for (c = 0; c < channel; c++) {
            // Reset for each channel, since the previous channel's wait left the counter at nbCPU.
            nbFreeThreads = 0;
            //multithreading: the DV is split in 'nbCPU' parts along Z, each part is processed by one thread
            for (i = 0; i < nbCPU - 1; i++) {
                // Each worker reads channel c of source and writes only its own layer band of the
                // shared tmpres.
                dvintintthreads[i].setConditions(source, c, tmpres, se3d, i * step, (i + 1) * step);
                synchronized (dvintintthreads[i].lock) {
                    dvintintthreads[i].lock.notify();
                }
            }
            // The last worker takes the layers up to SizeZ, including the ones left over by the
            // division.
            dvintintthreads[i].setConditions(source, c, tmpres, se3d, i * step, source.SizeZ);
            synchronized (dvintintthreads[i].lock) {
                dvintintthreads[i].lock.notify();
            }
            // The channel's bands are complete only when every worker has parked again. Only then
            // may tmpres be corrected and converted, and only after the conversion may the next
            // channel overwrite it.
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Same correction as the image routines, applied to the whole array for each channel.
            // Under ABS_AND_DYNAMIC_EXPANSION the first channel sets CoefNeg to 0 and CoefPos to
            // the larger magnitude. Later channels recompute the same two values, so every channel
            // gets the same range.
            switch (HowCorrect) {
                case NONE: //no correction
                    break;
                case DYNAMIC_EXPANSION:
                case ABS_AND_DYNAMIC_EXPANSION: // as 1 and minimum =0
                    if (HowCorrect == ABS_AND_DYNAMIC_EXPANSION) {
                        ArrayArithmetic.Abs(tmpres, tmpres);
                        CoefPos = Math.max(-CoefNeg, CoefPos);
                        CoefNeg = 0;
                    }
                    de.Filter(tmpres, tmpres, (int) (CoefNeg * MAX - 0.5), (int) (CoefPos * MAX + 0.5), 0, MAX);
                    break;
                case CUT_EXCESS://Truncate the negative and positive values >MAX
                    ArrayComparator.Compare(tmpres, "<=", MAX, tmpres, MAX, tmpres);
                    ArrayComparator.Compare(tmpres, ">=", 0, tmpres, 0, tmpres);
                    break;
                case ABS:
                    ArrayArithmetic.Abs(tmpres, tmpres);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown correction value.");
            }
            switch (result.Type) {
                case DV.TYPE_BYTE_GRAY:
                    ArrayConverter.IntToByte(tmpres, result.getDataBufferByte(c));
                    break;
                case DV.TYPE_SHORT_GRAY:
                    ArrayConverter.IntToShort(tmpres, result.getDataBufferShort(c));
                    break;
                default:
                    throw new IllegalArgumentException("Default: DV type not supported (yet).");
            }
        }
        tmpres = allocator.Release(tmpres);
    }

    /**
     * Same channel loop as the integer-weight DV routine. Its workers sum real weights in a double
     * row buffer and convert each row into tmpres with DoubleToInt, and the same MAX, correction
     * and conversion steps follow.
     */
    private void FilterDoubleSEIntData(DV source, DV result, int nbCPU) {
        int i, step, c, depth = source.SizeZ, length = source.Length, channel = source.Channel;
        int tmpres[] = allocator.newIntArray(length);
        step = depth / nbCPU;
        if (dvdoubleintthreads == null || dvdoubleintthreads.length != nbCPU) {
            nbFreeThreads = 0;
            if (dvdoubleintthreads != null)
                for (i = 0; i < dvdoubleintthreads.length; i++)
                    dvdoubleintthreads[i].Kill();
            dvdoubleintthreads = null;
            dvdoubleintthreads = new DV_Gradient_DoubleSE_Intdata_Thread[nbCPU];
            for (i = 0; i < nbCPU; i++) {
                dvdoubleintthreads[i] = new DV_Gradient_DoubleSE_Intdata_Thread();
                dvdoubleintthreads[i].start();
            }
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        switch (result.Type) {
            case DV.TYPE_BYTE_GRAY:
                MAX = 255;
                break;
            case DV.TYPE_SHORT_GRAY:
                MAX = 65535;
                break;
            default:
                throw new IllegalArgumentException("Unsupported DV type.");
        }
        // Each channel reuses tmpres, which the workers rewrite in full for their bands before the
        // correction.
        for (c = 0; c < channel; c++) {
            nbFreeThreads = 0;
            //multithreading: the DV is split in 'nbCPU' parts along Z, each part is processed by one thread
            for (i = 0; i < nbCPU - 1; i++) {
                dvdoubleintthreads[i].setConditions(source, c, tmpres, se3d, i * step, (i + 1) * step);
                synchronized (dvdoubleintthreads[i].lock) {
                    dvdoubleintthreads[i].lock.notify();
                }
            }
            dvdoubleintthreads[i].setConditions(source, c, tmpres, se3d, i * step, source.SizeZ);
            synchronized (dvdoubleintthreads[i].lock) {
                dvdoubleintthreads[i].lock.notify();
            }
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            switch (HowCorrect) {
                case NONE: //no correction
                    break;
                case DYNAMIC_EXPANSION:
                case ABS_AND_DYNAMIC_EXPANSION: // as 1 and minimum =0
                    if (HowCorrect == ABS_AND_DYNAMIC_EXPANSION) {
                        ArrayArithmetic.Abs(tmpres, tmpres);
                        CoefPos = Math.max(-CoefNeg, CoefPos);
                        CoefNeg = 0;
                    }
                    de.Filter(tmpres, tmpres, (int) (CoefNeg * MAX - 0.5), (int) (CoefPos * MAX + 0.5), 0, MAX);
                    break;
                //Truncate the negative and positive values >MAX
                case CUT_EXCESS:
                    ArrayComparator.Compare(tmpres, "<=", MAX, tmpres, MAX, tmpres);
                    ArrayComparator.Compare(tmpres, ">=", 0, tmpres, 0, tmpres);
                    break;
                case ABS:
                    ArrayArithmetic.Abs(tmpres, tmpres);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown correction value.");
            }
            switch (result.Type) {
                case DV.TYPE_BYTE_GRAY:
                    ArrayConverter.IntToByte(tmpres, result.getDataBufferByte(c));
                    break;
                case DV.TYPE_SHORT_GRAY:
                    ArrayConverter.IntToShort(tmpres, result.getDataBufferShort(c));
                    break;
                default:
                    throw new IllegalArgumentException("Default: DV type not supported (yet).");
            }
        }
        tmpres = allocator.Release(tmpres);
    }

    /**
     * DV filtering with an integer weighted SE on double data, channel by channel.
     */
    private void FilterIntSEDoubleData(DV source, DV result, int nbCPU) {
        // Computes into a double array of source.Length for each channel and writes float or
        // double DV results. The weight sums are not used, because CoefNeg and CoefPos are set to
        // -100 and 100 for each channel. A channel whose sums span -3 to 5 reaches de.Filter as
        // (-3, 5) followed by (-100, 100). After absolute values, the second pair is (0, 100).
        int i, step, c, depth = source.SizeZ, length = source.Length, channel = source.Channel;
        double tmpres[] = allocator.newDoubleArray(length);
        step = depth / nbCPU;
        if (dvintdoublethreads == null || dvintdoublethreads.length != nbCPU) {
            nbFreeThreads = 0;
            if (dvintdoublethreads != null)
                for (i = 0; i < dvintdoublethreads.length; i++)
                    dvintdoublethreads[i].Kill();
            dvintdoublethreads = null;
            dvintdoublethreads = new DV_Gradient_IntSE_Doubledata_Thread[nbCPU];
            for (i = 0; i < nbCPU; i++) {
                dvintdoublethreads[i] = new DV_Gradient_IntSE_Doubledata_Thread();
                dvintdoublethreads[i].start();
            }
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // One pass per channel: band the layers, wait, correct, convert into channel c.
        for (c = 0; c < channel; c++) {
            nbFreeThreads = 0;
            //multithreading: the DV is split in 'nbCPU' parts along Z, each part is processed by one thread
            for (i = 0; i < nbCPU - 1; i++) {
                dvintdoublethreads[i].setConditions(source, c, tmpres, se3d, i * step, (i + 1) * step);
                synchronized (dvintdoublethreads[i].lock) {
                    dvintdoublethreads[i].lock.notify();
                }
            }
            // The last band ends at depth (SizeZ), taking the layers left over by the division.
            dvintdoublethreads[i].setConditions(source, c, tmpres, se3d, i * step, depth);
            synchronized (dvintdoublethreads[i].lock) {
                dvintdoublethreads[i].lock.notify();
            }
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reset for every channel, because ABS_AND_DYNAMIC_EXPANSION sets CoefNeg to 0 for the
            // channel before.
            CoefNeg = -100;
            CoefPos = 100;
            switch (HowCorrect) {
                case NONE: //no correction
                // On this path CUT_EXCESS leaves the values unchanged, while the image path with
                // real results throws for it.
                case CUT_EXCESS://no truncation
                    break;
                case DYNAMIC_EXPANSION:
                case ABS_AND_DYNAMIC_EXPANSION: // truncation as 1 and minimum =0
                    if (HowCorrect == ABS_AND_DYNAMIC_EXPANSION) {
                        ArrayArithmetic.Abs(tmpres, tmpres);
                        CoefNeg = 0;
                    }
                    // The first pair is the channel's own minimum and maximum found by AF, and the
                    // second pair is the bounds set above.
                    de.Filter(tmpres, tmpres, AF.Minimum(tmpres), AF.Maximum(tmpres), CoefNeg, CoefPos);
                    break;
                case ABS:
                    ArrayArithmetic.Abs(tmpres, tmpres);
                    break;
                default:
                    throw new IllegalArgumentException("Correction value unknown.");
            }
            // The result type alone picks the conversion: float results are narrowed with
            // DoubleToFloat, and double results are copied in full. The source is double on every
            // call that reaches here.
            switch (result.Type) {
                case DV.TYPE_FLOAT_GRAY:
                    ArrayConverter.DoubleToFloat(tmpres, result.getDataBufferFloat(c));
                    break;
                case DV.TYPE_DOUBLE_GRAY:
                    System.arraycopy(tmpres, 0, result.getDataBufferDouble(c), 0, length);
                    break;
                default:
                    throw new IllegalArgumentException("DV type not supported.");
            }
        }
        tmpres = allocator.Release(tmpres);
    }

    /**
     * Splits the 2D weights into a negative sum in CoefNeg and a non-negative sum in CoefPos,
     * reading Wi for integer elements and Wd otherwise. Zero weights add nothing. Integer weights
     * {-1, -2, -1, 1, 2, 1} give CoefNeg -4 and CoefPos 4, and an element with no weights leaves
     * both at 0.
     */
    private void FindCoefSum() {
        int i;
        CoordinatesWeighted cws[] = se.getSE();
        CoefPos = 0;
        CoefNeg = 0;
        if (se.hasIntWeights()) {
            for (i = cws.length; --i >= 0;) {
                int w = cws[i].Wi;
                if (w < 0) {
                    CoefNeg += w;
                } else {
                    CoefPos += w;
                }
            }
        } else {
            for (i = 0; i < cws.length; i++) {
                double w = cws[i].Wd;
                if (w < 0) {
                    CoefNeg += w;
                } else {
                    CoefPos += w;
                }
            }
        }
        cws = null;
    }

    /**
     * Same split for the 3D element. The DV Filter calls it before dispatching.
     */
    private void FindCoefSum3D() {
        int i;
        CoordinatesWeighted cws[] = se3d.getSE();
        CoefPos = 0;
        CoefNeg = 0;
        if (se3d.hasIntWeights()) {
            for (i = cws.length; --i >= 0;) {
                if (cws[i].Wi < 0) {
                    CoefNeg += cws[i].Wi;
                } else {
                    CoefPos += cws[i].Wi;
                }
            }
        } else {
            for (i = 0; i < cws.length; i++) {
                if (cws[i].Wd < 0) {
                    CoefNeg += cws[i].Wd;
                } else {
                    CoefPos += cws[i].Wd;
                }
            }
        }
        cws = null;
    }
    /**
     * Number of workers parked and waiting for work. The filtering routines set it to 0 and wait
     * on this instance until it equals nbCPU.
     */
    private int nbFreeThreads = 0;

    /**
     * Called by each worker just before it waits on its lock, both at startup and after each band.
     * The notify wakes the routine waiting on this instance, which rechecks the count in its loop.
     */
    protected synchronized void addFreeThread() {
        nbFreeThreads++;
        notify();
    }

    /**
     * Expects exactly two values: a 2D or 3D element, stored in se or se3d, and an Integer
     * correction mode. A second value that is not an Integer throws ClassCastException, and null
     * throws NullPointerException. Setting one element leaves the other unchanged.
     */
    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 2) {
            throw new IllegalArgumentException("Exactly 2 parameters required.");
        }
        if (parameters[0] instanceof StructuringElement) {
            se = (StructuringElement) parameters[0];
        } else if (parameters[0] instanceof StructuringElement3D) {
            se3d = (StructuringElement3D) parameters[0];
        } else {
            throw new IllegalArgumentException("The first parameter is not a structuring element.");
        }
        HowCorrect(((Integer) parameters[1]).intValue());
    }

    /**
     * Returns the 2D element and the boxed correction mode. se3d is not listed, so the first entry
     * is null when only a 3D element was set.
     */
    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(2);
        params.add(se);
        params.add(HowCorrect);
        return params;
    }

    /**
     * Stores the mode without checking it. An unknown value is rejected only when a filter reaches
     * its correction switch, after the workers have run.
     */
    @Override
    public void HowCorrect(int howcorrect) {
        this.HowCorrect = howcorrect;
    }

    @Override
    public int HowCorrect() {
        return HowCorrect;
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
        this.se = se;
    }

    @Override
    public StructuringElement getStructuringElement() {
        return se;
    }

    @Override
    public StructuringElement3D getStructuringElement3D() {
        return se3d;
    }

    @Override
    public void setStructuringElement3D(StructuringElement3D se) {
        this.se3d = se;
    }

    /**
     * Half the element width by right shift, with the 3D element taking precedence. Width 5 gives
     * 2, and width 4 also gives 2. With no element it throws IllegalStateException.
     */
    @Override
    public int BorderEffectSizeX() {
        if (se3d != null) {
            return se3d.getSizeX() >> 1;
        }
        if (se != null) {
            return se.getSizeX() >> 1;
        }
        throw new IllegalStateException("No structuring element defined (mandatory to compute the border effect size).");
    }

    @Override
    public int BorderEffectSizeY() {
        if (se3d != null) {
            return se3d.getSizeY() >> 1;
        }
        if (se != null) {
            return se.getSizeY() >> 1;
        }
        throw new IllegalStateException("No structuring element defined (mandatory to compute the border effect size).");
    }

    /**
     * Only a 3D element has a depth, so a 2D element alone does not satisfy this method.
     */
    @Override
    public int BorderEffectSizeZ() {
        if (se3d != null) {
            return se3d.getSizeZ() >> 1;
        }
        throw new IllegalStateException("No 3D structuring element defined (mandatory to compute the border effect size).");
    }

    /**
     * The copy gets the same mode and the same element references, not copies of the elements. It
     * starts with no workers and builds its own pools on first use.
     */
    @Override
    public SignalGradient Clone() {
        Gradient gradient = new Gradient();
        gradient.HowCorrect(HowCorrect);
        if (se != null) {
            gradient.setStructuringElement(se);
        }
        if (se3d != null) {
            gradient.setStructuringElement3D(se3d);
        }
        return gradient;
    }
    ///////////////////////////////////////
    ///////////////////// 2D
    ///////////////////////////////////////

    private class Image_Gradient_IntSE_Intdata_Thread extends Thread {

        /**
         * Worker for integer weights on byte, ushort or int pixels. It computes one band of rows
         * of the shared int result and parks on lock between bands. setConditions fills these
         * fields from the calling thread before it notifies lock, and the worker reads them once
         * woken.
         */
        private StructuringElement se = null;
        /**
         * Band of rows [miny, maxy) given by the caller, before clamping to the rows where the
         * element fits.
         */
        private int miny, maxy;
        /**
         * Set by Kill. It is checked after each wake-up, so the run loop returns instead of
         * computing.
         */
        private boolean Kill = false;
        private BufferedImage source = null;
        private int resgrad[] = null;
        public final Object lock = new Object();

        public Image_Gradient_IntSE_Intdata_Thread() {
        }

        /**
         * Clears the references, sets the flag and notifies lock, so a parked worker wakes and
         * leaves run.
         */
        public synchronized void Kill() {
            resgrad = null;
            source = null;
            se = null;
            Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Stores the band for the next run. The caller invokes it before notifying lock, and the
         * worker reads these fields after it wakes.
         */
        public void setConditions(BufferedImage source, int resgrad[], StructuringElement se, int miny, int maxy) {
            this.source = source;
            this.resgrad = resgrad;
            this.se = se;
            this.miny = miny;
            this.maxy = maxy;
        }

        /**
         * Loop: report free through addFreeThread, wait on lock, then compute the band unless
         * killed. Reporting inside synchronized(lock) means the caller, which notifies under the
         * same lock, cannot notify before this thread is waiting.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Checked before any band field is read, since Kill has cleared them.
                if (Kill) {
                    return;
                }
                // sizex and sizey are the half sizes of the element: a 3x3 element gives 1 and 1.
                int width = source.getWidth(), height = source.getHeight(), i, y, pos, psx, sizex = se.getSizeX() >> 1, sizey = se.getSizeY() >> 1;//width*height = source.length
                CoordinatesWeighted cws[] = se.getSE();
                // Number of columns where the whole element fits inside a row, starting at column
                // sizex. Width 100 with a 3-wide element gives 98, covering columns 1 to 98.
                int Length = width - se.getSizeX() + 1;
                int heightminussize = height - sizey;
                // Rows closer than sizey to the top or bottom are skipped. For height 10, a 3-high
                // element and band [0,3), MinY is 1 and MaxY 3. A last band [6,10) gives MaxY 9.
                // Rows outside [MinY, MaxY) are not written by this worker.
                int MinY = miny < sizey ? sizey : miny, MaxY = maxy >= heightminussize ? heightminussize : maxy;
                switch (source.getType()) {
                    case BufferedImage.TYPE_BYTE_GRAY: {
                        byte bytebufferin[] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                        // pos is the index of the first pixel of row y in the flattened buffer.
                        for (y = MinY, pos = y * width; y < MaxY; y++, pos += width) {
                            // Clears the whole row first, which leaves the sizex border columns at
                            // 0 and gives the accumulation a zero start.
                            Arrays.fill(resgrad, pos, pos + width, 0);
                            // psx is the first column where the element fits. For each neighbour,
                            // Length values starting at psx + Pos in the source are added with its
                            // weight. Weights -1 and 1 skip the multiplication, and any other
                            // weight, 0 included, goes through AddTimesUnsigned. For integer sums
                            // the neighbour order has no effect.
                            for (psx = pos + sizex, i = cws.length; --i >= 0;) {
                                switch (cws[i].Wi) {
                                    case -1:
                                        ArrayArithmetic.SubtractUnsigned(resgrad, psx, bytebufferin, psx + cws[i].Pos, resgrad, psx, Length);
                                        break;
                                    case 1:
                                        ArrayArithmetic.AddUnsigned(bytebufferin, psx + cws[i].Pos, resgrad, psx, resgrad, psx, Length);
                                        break;
                                    default:
                                        ArrayArithmetic.AddTimesUnsigned(bytebufferin, psx + cws[i].Pos, cws[i].Wi, resgrad, psx, resgrad, psx, Length);
                                        break;
                                }
                            }
                        }
                        bytebufferin = null;
                        break;
                    }
                    case BufferedImage.TYPE_USHORT_GRAY: {
                        short shortbufferin[] = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                        for (y = MinY, pos = y * width; y < MaxY; y++, pos += width) {
                            Arrays.fill(resgrad, pos, pos + width, 0);
                            for (psx = pos + sizex, i = cws.length; --i >= 0;) {
                                switch (cws[i].Wi) {
                                    case -1:
                                        ArrayArithmetic.SubtractUnsigned(resgrad, psx, shortbufferin, psx + cws[i].Pos, resgrad, psx, Length);
                                        break;
                                    case 1:
                                        ArrayArithmetic.AddUnsigned(shortbufferin, psx + cws[i].Pos, resgrad, psx, resgrad, psx, Length);
                                        break;
                                    default:
                                        ArrayArithmetic.AddTimesUnsigned(shortbufferin, psx + cws[i].Pos, cws[i].Wi, resgrad, psx, resgrad, psx, Length);
                                        break;
                                }
                            }
                        }
                        shortbufferin = null;
                        break;
                    }
                    case BufferedImage.TYPE_CUSTOM: {
                        int intbufferin[] = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                        for (y = MinY, pos = y * width; y < MaxY; y++, pos += width) {
                            Arrays.fill(resgrad, pos, pos + width, 0);
                            for (psx = pos + sizex, i = cws.length; --i >= 0;) {
                                // TYPE_CUSTOM int pixels are accumulated in a plain loop. Products
                                // and sums use Java int arithmetic, which wraps on overflow.
                                for (int k = 0, w = cws[i].Wi, src = psx + cws[i].Pos; k < Length; k++) {
                                    resgrad[psx + k] += w * intbufferin[src + k];
                                }
                            }
                        }
                        intbufferin = null;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Image type not supported (yet).");
                }
            }
        }
    }

    private class Image_Gradient_IntSE_Doubledata_Thread extends Thread {

        /**
         * Worker for integer weights on float or double pixels of a TYPE_CUSTOM image. It fills
         * one band of rows of the shared double result and parks on lock between bands.
         */
        private StructuringElement se = null;
        private int miny, maxy;
        private boolean Kill = false;
        private BufferedImage source = null;
        private double resgrad[] = null;
        public final Object lock = new Object();

        public Image_Gradient_IntSE_Doubledata_Thread() {
        }

        public synchronized void Kill() {
            resgrad = null;
            source = null;
            se = null;
            Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void setConditions(BufferedImage source, double resgrad[], StructuringElement se, int miny, int maxy) {
            this.source = source;
            this.resgrad = resgrad;
            this.se = se;
            this.miny = miny;
            this.maxy = maxy;
        }

        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                int width = source.getWidth(), height = source.getHeight(), i, y, pos, psx, sizex = se.getSizeX() >> 1, sizey = se.getSizeY() >> 1;//width*height = source.length
                CoordinatesWeighted cws[] = se.getSE();
                int Length = width - se.getSizeX() + 1;
                int heightminussize = height - sizey;
                // Same row clamping as the integer worker: rows within sizey of the top or bottom
                // are not computed.
                int MinY = miny < sizey ? sizey : miny, MaxY = maxy >= heightminussize ? heightminussize : maxy;
                switch (source.getType()) {
                    case BufferedImage.TYPE_CUSTOM:
                        switch (source.getRaster().getDataBuffer().getDataType()) {
                            case DataBuffer.TYPE_FLOAT: {
                                float floatbufferin[] = ((DataBufferFloat) source.getRaster().getDataBuffer()).getData();
                                // Float pixels are summed in a float buffer of one row, allocated
                                // per band and written from index sizex. That index matches column
                                // sizex of the row starting at pos.
                                float buffer[] = new float[width];
                                for (y = MinY, pos = y * width; y < MaxY; y++, pos += width) {
                                    Arrays.fill(buffer, 0);
                                    // Neighbours are taken in increasing order here. With
                                    // floating-point sums, the order can change the last bits of
                                    // the result.
                                    for (psx = pos + sizex, i = 0; i < cws.length; i++) {
                                        switch (cws[i].Wi) {
                                            case -1:
                                                ArrayArithmetic.Subtract(buffer, sizex, floatbufferin, psx + cws[i].Pos, buffer, sizex, Length);
                                                break;
                                            case 1:
                                                ArrayArithmetic.Add(floatbufferin, psx + cws[i].Pos, buffer, sizex, buffer, sizex, Length);
                                                break;
                                            default:
                                                ArrayArithmetic.AddTimes(floatbufferin, psx + cws[i].Pos, cws[i].Wi, buffer, sizex, buffer, sizex, Length);
                                                break;
                                        }
                                    }
                                    // Copies the whole row buffer into resgrad at the row start
                                    // pos, widening each value to double.
                                    for (int k = 0; k < width; k++) {
                                        resgrad[pos + k] = buffer[k];
                                    }
                                }
                                buffer = null;
                                floatbufferin = null;
                                break;
                            }
                            case DataBuffer.TYPE_DOUBLE: {
                                double doublebufferin[] = ((DataBufferDouble) source.getRaster().getDataBuffer()).getData();
                                for (y = MinY, pos = y * width; y < MaxY; y++, pos += width) {
                                    // Double pixels are summed directly in resgrad after the row
                                    // is cleared, as on the integer path.
                                    Arrays.fill(resgrad, pos, pos + width, 0);
                                    for (psx = pos + sizex, i = 0; i < cws.length; i++) {
                                        switch (cws[i].Wi) {
                                            case -1:
                                                ArrayArithmetic.Subtract(resgrad, psx, doublebufferin, psx + cws[i].Pos, resgrad, psx, Length);
                                                break;
                                            case 1:
                                                ArrayArithmetic.Add(doublebufferin, psx + cws[i].Pos, resgrad, psx, resgrad, psx, Length);
                                                break;
                                            default:
                                                ArrayArithmetic.AddTimes(doublebufferin, psx + cws[i].Pos, cws[i].Wi, resgrad, psx, resgrad, psx, Length);
                                                break;
                                        }
                                    }
                                }
                                doublebufferin = null;
                                break;
                            }
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Image type not supported (yet).");
                }
            }
        }
    }

    private class Image_Gradient_DoubleSE_Intdata_Thread extends Thread {

        /**
         * Worker for real weights on byte, ushort or int pixels. Each row is summed in a double
         * buffer and then converted into the int result.
         */
        private StructuringElement se = null;
        private int miny, maxy;
        private boolean Kill = false;
        private BufferedImage source = null;
        private int resgrad[] = null;
        /**
         * Row buffer kept between bands and reallocated only when the width changes.
         */
        private double[] buffer = null;
        public final Object lock = new Object();

        public Image_Gradient_DoubleSE_Intdata_Thread() {
        }

        public synchronized void Kill() {
            resgrad = null;
            source = null;
            buffer = null;
            se = null;
            Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void setConditions(BufferedImage source, int resgrad[], StructuringElement se, int miny, int maxy) {
            this.source = source;
            this.resgrad = resgrad;
            this.se = se;
            this.miny = miny;
            this.maxy = maxy;
        }

        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                int width = source.getWidth(), height = source.getHeight(), i, y, pos, psx, sizex = se.getSizeX() >> 1, sizey = se.getSizeY() >> 1;
                CoordinatesWeighted cws[] = se.getSE();
                int Length = width - se.getSizeX() + 1;
                int heightminussize = height - sizey;
                int MinY = miny < sizey ? sizey : miny, MaxY = maxy >= heightminussize ? heightminussize : maxy;
                // Reallocated only when the image width differs from the previous band's, so
                // consecutive calls on same-width images share it.
                if (buffer == null || buffer.length != width) {
                    buffer = new double[width];
                }
                switch (source.getType()) {
                    case BufferedImage.TYPE_BYTE_GRAY: {
                        byte bytebufferin[] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                        for (y = MinY, pos = y * width; y < MaxY; y++, pos += width) {
                            Arrays.fill(buffer, 0);
                            for (psx = pos + sizex, i = 0; i < cws.length; i++) {
                                // Every neighbour goes through the multiply by Wd, with the sum
                                // starting at buffer index sizex to match column sizex of the row.
                                ArrayArithmetic.AddTimesUnsigned(bytebufferin, psx + cws[i].Pos, cws[i].Wd, buffer, sizex, buffer, sizex, Length);
                            }
                            // Writes all width entries of the row into resgrad at pos, so the
                            // border columns come from the zero-filled ends of the buffer.
                            ArrayConverter.DoubleToInt(buffer, 0, resgrad, pos, width);
                        }
                        bytebufferin = null;
                        break;
                    }
                    case BufferedImage.TYPE_USHORT_GRAY: {
                        short shortbufferin[] = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                        for (y = MinY, pos = y * width; y < MaxY; y++, pos += width) {
                            Arrays.fill(buffer, 0);
                            for (psx = pos + sizex, i = 0; i < cws.length; i++) {
                                ArrayArithmetic.AddTimesUnsigned(shortbufferin, psx + cws[i].Pos, cws[i].Wd, buffer, sizex, buffer, sizex, Length);
                            }
                            ArrayConverter.DoubleToInt(buffer, 0, resgrad, pos, width);
                        }
                        shortbufferin = null;
                        break;
                    }
                    case BufferedImage.TYPE_CUSTOM: {
                        int intbufferin[] = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                        for (y = MinY, pos = y * width; y < MaxY; y++, pos += width) {
                            Arrays.fill(buffer, 0);
                            for (psx = pos + sizex, i = 0; i < cws.length; i++) {
                                for (int k = 0, src = psx + cws[i].Pos; k < Length; k++) {
                                    // A real weight times an int pixel is accumulated in double,
                                    // so the row sum is not limited to the int range before the
                                    // conversion.
                                    buffer[sizex + k] += cws[i].Wd * intbufferin[src + k];
                                }
                            }
                            ArrayConverter.DoubleToInt(buffer, 0, resgrad, pos, width);
                        }
                        intbufferin = null;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Image type not supported (yet).");
                }
            }
        }
    }
    ///////////////////////////////////////
    ///////////////////// 3D
    ///////////////////////////////////////

    private class DV_Gradient_IntSE_Intdata_Thread extends Thread {

        /**
         * Worker for integer weights on byte or short DV data. It computes one band of layers
         * [minz, maxz) of one channel into the shared int array. setConditions caches the sizes
         * and type, so the run loop reads only fields.
         */
        private int width, height, depth, type, channel;
        /**
         * Half sizes of the element per axis, -1 until setConditions runs. i is the neighbour
         * index used in the run loop.
         */
        private int sizex = -1, sizey = -1, sizez = -1, i;
        private StructuringElement3D se = null;
        private int minz, maxz;
        private boolean Kill = false;
        private DV dv = null;
        private int resgrad[] = null;
        public final Object lock = new Object();

        public DV_Gradient_IntSE_Intdata_Thread() {
        }

        public synchronized void Kill() {
            resgrad = null;
            dv = null;
            se = null;
            Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Called before lock is notified. It reads se's sizes immediately, so se must be non-null
         * here.
         */
        public void setConditions(DV source, int channel, int resgrad[], StructuringElement3D se, int minz, int maxz) {
            this.dv = source;
            this.resgrad = resgrad;
            this.se = se;
            sizex = se.getSizeX() >> 1;
            sizey = se.getSizeY() >> 1;
            sizez = se.getSizeZ() >> 1;
            this.channel = channel;
            this.minz = minz;
            this.maxz = maxz;
            width = source.SizeX;
            height = source.SizeY;
            depth = source.SizeZ;
            type = source.Type;
        }

        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                int z, y, pos, psx;
                CoordinatesWeighted cws[] = se.getSE();
                // Number of columns where the element fits, as in the image workers.
                int Length = width - se.getSizeX() + 1;
                int heightminussize = height - sizey;
                int depthminussize = depth - sizez;
                // Layers within sizez of the front or back are not computed. With depth 10, a
                // 3-deep element and four bands, band [0,2) gets MinZ 1 and band [6,10) gets MaxZ
                // 9.
                int MinZ = minz < sizez ? sizez : minz;
                int MaxZ = maxz >= depthminussize ? depthminussize : maxz;
                // Length of the sizey rows zeroed at the top and at the bottom of each computed
                // layer.
                int sizeywidth = sizey * width;
                switch (type) {
                    case DV.TYPE_BYTE_GRAY: {
                        byte bytebufferin[] = dv.getDataBufferByte(channel);
                        // Layers of the band in front of MinZ are zeroed in full.
                        if (minz < MinZ) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, minz * dv.LayerSize, MinZ * dv.LayerSize, 0);
                        }
                        // Each layer gets sizey*width zeros, then rows sizey to height-sizey-1
                        // computed, then sizey*width zeros. pos therefore advances by
                        // 2*sizey*width plus (height - 2*sizey)*width, which is height*width per
                        // layer.
                        for (z = MinZ, pos = MinZ * dv.LayerSize; z < MaxZ; z++) {
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            for (pos += sizeywidth, y = sizey; y < heightminussize; y++, pos += width) {
                                Arrays.fill(resgrad, pos, pos + width, 0);
                                // Same accumulation as the 2D integer worker. The Pos offsets were
                                // set by PreComputePositions(SizeX, SizeY) for this volume.
                                for (psx = pos + sizex, i = cws.length; --i >= 0;) {
                                    switch (cws[i].Wi) {
                                        case -1:
                                            ArrayArithmetic.SubtractUnsigned(resgrad, psx, bytebufferin, psx + cws[i].Pos, resgrad, psx, Length);
                                            break;
                                        case 1:
                                            ArrayArithmetic.AddUnsigned(bytebufferin, psx + cws[i].Pos, resgrad, psx, resgrad, psx, Length);
                                            break;
                                        default:
                                            ArrayArithmetic.AddTimesUnsigned(bytebufferin, psx + cws[i].Pos, cws[i].Wi, resgrad, psx, resgrad, psx, Length);
                                            break;
                                    }
                                }
                            }
                            // Zeros the bottom sizey rows and moves pos to the first pixel of the
                            // next layer.
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            pos += sizeywidth;
                        }
                        if (MaxZ < maxz) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, MaxZ * dv.LayerSize, maxz * dv.LayerSize, 0);
                        }
                        bytebufferin = null;
                        break;
                    }
                    case DV.TYPE_SHORT_GRAY: {
                        short shortbufferin[] = dv.getDataBufferShort(channel);
                        if (minz < MinZ) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, minz * dv.LayerSize, MinZ * dv.LayerSize, 0);
                        }
                        for (z = MinZ, pos = MinZ * dv.LayerSize; z < MaxZ; z++) {
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            for (pos += sizeywidth, y = sizey; y < heightminussize; y++, pos += width) {
                                Arrays.fill(resgrad, pos, pos + width, 0);
                                for (psx = pos + sizex, i = cws.length; --i >= 0;) {
                                    switch (cws[i].Wi) {
                                        case -1:
                                            ArrayArithmetic.SubtractUnsigned(resgrad, psx, shortbufferin, psx + cws[i].Pos, resgrad, psx, Length);
                                            break;
                                        case 1:
                                            ArrayArithmetic.AddUnsigned(shortbufferin, psx + cws[i].Pos, resgrad, psx, resgrad, psx, Length);
                                            break;
                                        default:
                                            ArrayArithmetic.AddTimesUnsigned(shortbufferin, psx + cws[i].Pos, cws[i].Wi, resgrad, psx, resgrad, psx, Length);
                                            break;
                                    }
                                }
                            }
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            pos += sizeywidth;
                        }
                        if (MaxZ < maxz) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, MaxZ * dv.LayerSize, maxz * dv.LayerSize, 0);
                        }
                        shortbufferin = null;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("DV type not supported (yet).");
                }
            }
        }
    }

    /**
     * Worker for real weights on byte or short DV data. Each computed row is summed in a double
     * buffer and converted into the int array, and border rows and layers are zeroed as in the
     * integer-weight worker.
     */
    private class DV_Gradient_DoubleSE_Intdata_Thread extends Thread {

        private int width, height, depth, type, channel;
        private int sizex = -1, sizey = -1, sizez = -1, i;
        private StructuringElement3D se = null;
        private int minz, maxz;
        private boolean Kill = false;
        private DV dv = null;
        private int resgrad[] = null;
        /**
         * Row buffer of width doubles, kept between bands.
         */
        private double[] buffer = null;
        public final Object lock = new Object();

        public DV_Gradient_DoubleSE_Intdata_Thread() {
        }

        public synchronized void Kill() {
            resgrad = null;
            dv = null;
            se = null;
            Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void setConditions(DV source, int channel, int resgrad[], StructuringElement3D se, int minz, int maxz) {
            this.dv = source;
            this.resgrad = resgrad;
            this.se = se;
            sizex = se.getSizeX() >> 1;
            sizey = se.getSizeY() >> 1;
            sizez = se.getSizeZ() >> 1;
            this.channel = channel;
            this.minz = minz;
            this.maxz = maxz;
            width = source.SizeX;
            height = source.SizeY;
            depth = source.SizeZ;
            type = source.Type;
        }

        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                int z, y, pos, psx;
                CoordinatesWeighted cws[] = se.getSE();
                int Length = width - se.getSizeX() + 1;
                int heightminussize = height - sizey;
                int depthminussize = depth - sizez;
                int MinZ = minz < sizez ? sizez : minz;
                int MaxZ = maxz >= depthminussize ? depthminussize : maxz;
                int sizeywidth = sizey * width;
                // Reallocated only when SizeX differs from the previous band's.
                if (buffer == null || buffer.length != width) {
                    buffer = new double[width];
                }
                switch (type) {
                    case DV.TYPE_BYTE_GRAY: {
                        byte bytebufferin[] = dv.getDataBufferByte(channel);
                        if (minz < MinZ) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, minz * dv.LayerSize, MinZ * dv.LayerSize, 0);
                        }
                        for (z = MinZ, pos = MinZ * dv.LayerSize; z < MaxZ; z++) {
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            for (pos += sizeywidth, y = sizey; y < heightminussize; y++, pos += width) {
                                Arrays.fill(buffer, 0);
                                for (psx = pos + sizex, i = 0; i < cws.length; i++) {
                                    // Every neighbour goes through the multiply by Wd, with the
                                    // sum starting at buffer index sizex.
                                    ArrayArithmetic.AddTimesUnsigned(bytebufferin, psx + cws[i].Pos, cws[i].Wd, buffer, sizex, buffer, sizex, Length);
                                }
                                // Writes the whole row, so its border columns come from the
                                // zero-filled ends of the buffer.
                                ArrayConverter.DoubleToInt(buffer, 0, resgrad, pos, width);
                            }
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            pos += sizeywidth;
                        }
                        if (MaxZ < maxz) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, MaxZ * dv.LayerSize, maxz * dv.LayerSize, 0);
                        }
                        bytebufferin = null;
                        break;
                    }
                    case DV.TYPE_SHORT_GRAY: {
                        short shortbufferin[] = dv.getDataBufferShort(channel);
                        if (minz < MinZ) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, minz * dv.LayerSize, MinZ * dv.LayerSize, 0);
                        }
                        for (z = MinZ, pos = MinZ * dv.LayerSize; z < MaxZ; z++) {
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            for (pos += sizeywidth, y = sizey; y < heightminussize; y++, pos += width) {
                                Arrays.fill(buffer, 0);
                                for (psx = pos + sizex, i = 0; i < cws.length; i++) {
                                    ArrayArithmetic.AddTimesUnsigned(shortbufferin, psx + cws[i].Pos, cws[i].Wd, buffer, sizex, buffer, sizex, Length);
                                }
                                ArrayConverter.DoubleToInt(buffer, 0, resgrad, pos, width);
                            }
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            pos += sizeywidth;
                        }
                        if (MaxZ < maxz) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, MaxZ * dv.LayerSize, maxz * dv.LayerSize, 0);
                        }
                        shortbufferin = null;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("DV type not supported (yet).");
                }
            }
        }
    }

    /**
     * Worker for integer weights on double DV data. It writes one band of layers of one channel
     * into the shared double array, with the same border zeroing as the integer workers.
     */
    private class DV_Gradient_IntSE_Doubledata_Thread extends Thread {

        private int width, height, depth, type, channel;
        private int sizex = -1, sizey = -1, sizez = -1, i;
        private StructuringElement3D se = null;
        private int minz, maxz;
        private boolean Kill = false;
        private DV dv = null;
        private double resgrad[] = null;
        public final Object lock = new Object();

        public DV_Gradient_IntSE_Doubledata_Thread() {
        }

        public synchronized void Kill() {
            resgrad = null;
            dv = null;
            se = null;
            Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void setConditions(DV source, int channel, double resgrad[], StructuringElement3D se, int minz, int maxz) {
            this.dv = source;
            this.resgrad = resgrad;
            this.se = se;
            sizex = se.getSizeX() >> 1;
            sizey = se.getSizeY() >> 1;
            sizez = se.getSizeZ() >> 1;
            this.channel = channel;
            this.minz = minz;
            this.maxz = maxz;
            width = source.SizeX;
            height = source.SizeY;
            depth = source.SizeZ;
            type = source.Type;
        }

        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                int z, y, pos, psx;
                CoordinatesWeighted cws[] = se.getSE();
                int Length = width - se.getSizeX() + 1;
                int heightminussize = height - sizey;
                int depthminussize = depth - sizez;
                int MinZ = minz < sizez ? sizez : minz;
                int MaxZ = maxz >= depthminussize ? depthminussize : maxz;
                int sizeywidth = sizey * width;
                switch (type) {
                    // Only double DV data is handled; the DV dispatch sends only double data to
                    // this worker.
                    case DV.TYPE_DOUBLE_GRAY: {
                        double doublebufferin[] = dv.getDataBufferDouble(channel);
                        if (minz < MinZ) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, minz * dv.LayerSize, MinZ * dv.LayerSize, 0);
                        }
                        for (z = MinZ, pos = MinZ * dv.LayerSize; z < MaxZ; z++) {
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            for (pos += sizeywidth, y = sizey; y < heightminussize; y++, pos += width) {
                                // The row is cleared before accumulation, which also leaves its
                                // border columns at 0.
                                Arrays.fill(resgrad, pos, pos + width, 0);
                                // Neighbours in increasing order: -1 and 1 go through Subtract and
                                // Add, and other weights through AddTimes.
                                for (psx = pos + sizex, i = 0; i < cws.length; i++) {
                                    switch (cws[i].Wi) {
                                        case -1:
                                            ArrayArithmetic.Subtract(resgrad, psx, doublebufferin, psx + cws[i].Pos, resgrad, psx, Length);
                                            break;
                                        case 1:
                                            ArrayArithmetic.Add(doublebufferin, psx + cws[i].Pos, resgrad, psx, resgrad, psx, Length);
                                            break;
                                        default:
                                            ArrayArithmetic.AddTimes(doublebufferin, psx + cws[i].Pos, cws[i].Wi, resgrad, psx, resgrad, psx, Length);
                                            break;
                                    }
                                }
                            }
                            Arrays.fill(resgrad, pos, pos + sizeywidth, 0);
                            pos += sizeywidth;
                        }
                        if (MaxZ < maxz) {// layers within the border effect are set to zero
                            Arrays.fill(resgrad, MaxZ * dv.LayerSize, maxz * dv.LayerSize, 0);
                        }
                        doublebufferin = null;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("DV type not supported (yet).");
                }
            }
        }
    }
}
