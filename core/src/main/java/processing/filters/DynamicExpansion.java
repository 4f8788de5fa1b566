/*
 * Rescales sample intensities linearly so that an old range [OldInf, OldSup] lands on a new range
 * [NewInf, NewSup], using f(x) = A*x + B. Image and DV overloads check their inputs and choose the
 * old landmarks, which are either given, read from a histogram, or taken from the data. They then
 * dispatch on the storage type to an array-level Filter. Each array-level Filter calls
 * ComputeCoefficients, which stores the landmarks, A and B in fields, so a later parameterless
 * call and the A() and B() getters reflect the most recent mapping. Byte and short data go through
 * a clamping lookup table, int data is rounded, and float and double data are mapped without
 * clamping.
 */
package processing.filters;

import arrays.ArrayFeatures;

import dv.DV;
import dv.DvFeatures;
import dv.DvNew;
import dv.DvTools;

import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * A pointwise filter: each output sample depends only on the input sample at the same index, which
 * is why every border effect size is zero.
 */
public class DynamicExpansion implements SignalFilter {

    /**
     * Both new landmarks start at -1. The two-image BufferedImage Filter treats NewInf == -1 as
     * "not yet set" and throws in that case.
     */
    private double	NewInf = -1, NewSup = -1;
    private double	OldInf = -1, OldSup = -1;
    /**
     * Slope and offset of the mapping, rewritten by every ComputeCoefficients call.
     */
    private double	A, B;

    /**
     * This single instance is refilled by each histogram-based overload, so its contents only
     * describe the image from the latest fill.
     */
    private Histogram           histogram           =   new Histogram();
    private ArrayFeatures       AF                  =   new ArrayFeatures();
    private DvFeatures          DF                  =   new DvFeatures();
    private ImageFeatures       IF                  =   new ImageFeatures();

    /**
     * Nulls the helper objects. After this the instance must not be filtered with again, because
     * the histogram-based and extreme-based overloads would dereference null.
     */
    @Override
    public void Kill()
        {
        histogram           =   null;
        AF                  =   null;
        DF                  =   null;
        IF                  =   null;
        }

    /**
     * Allocates a result like the input and maps into it with the stored new landmarks. The
     * precondition of the two-image overload applies here too.
     */
    @Override
    public BufferedImage Filter(BufferedImage Original, int nbCPU)
        {
        BufferedImage result = ImageNew.Same(Original);
        Filter(Original, result, nbCPU);
        return result;
        }

    /**
     * Fills the shared histogram from the image, then uses its min and max colors as the old range
     * mapped onto [LandMarkInf, LandMarkSup].
     */
    public BufferedImage Filter(BufferedImage Original, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        // Fill the histogram to compute Originalmin/max values.
        histogram.Fill(Original);
        // Filter using these Original values.
        return Filter(Original, histogram, LandMarkInf, LandMarkSup, nbCPU);
        }

    /**
     * The histogram parameter shadows the field. The caller's histogram, not the shared one,
     * supplies the old range.
     */
    public BufferedImage Filter(BufferedImage Original, Histogram histogram, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        BufferedImage result = ImageNew.Same(Original);
        Filter(Original, histogram, LandMarkInf, LandMarkSup, result, nbCPU);
        return result;
        }

    public BufferedImage Filter(BufferedImage Original, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        BufferedImage result = ImageNew.Same(Original);
        Filter(Original, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup, result, nbCPU);
        return result;
        }

    /**
     * Reuses NewInf and NewSup stored by an earlier ComputeCoefficients, set either through
     * Parameters or a previous array-level Filter. The old range is recomputed from this image's
     * histogram, so only the target range carries over between calls.
     */
    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU)
        {
        if (NewInf == -1)
            throw new Error("Landmarks must be set before the call of this method.");

        histogram.Fill(Original);

        // The stored landmarks are doubles and are truncated to int here, so a fractional target
        // such as 10.7 becomes 10.
        Filter(Original, histogram, (int)NewInf, (int)NewSup, Result, nbCPU);
        }

    /**
     * The old range is the histogram's min and max colors, so the darkest used level maps to
     * LandMarkInf and the brightest to LandMarkSup.
     */
    public void Filter(BufferedImage Original, Histogram histogram, int LandMarkInf, int LandMarkSup, BufferedImage Result, int nbCPU)
        {
        // Filter using these original values.
        Filter(Original, histogram.getMinColor(), histogram.getMaxColor(), LandMarkInf, LandMarkSup, Result, nbCPU);
        }

    public void Filter(BufferedImage Original, int LandMarkInf, int LandMarkSup, BufferedImage Result, int nbCPU)
        {
        // Filter using these original values.
        Filter(Original, (int)IF.Minimum(Original), (int)IF.Maximum(Original), LandMarkInf, LandMarkSup, Result, nbCPU);
        }

    /**
     * Works on the raster's backing array, so the mapped values are written straight into Result's
     * pixels without a copy-back step.
     */
    public void Filter(BufferedImage Original, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup, BufferedImage Result, int nbCPU)
        {
        // Several checkings.
        if (Original.getRaster().getNumBands() != 1)
            throw new IllegalArgumentException("Only single channel images supported.");

        // Matching type guarantees that both rasters cast to the same DataBuffer subclass below.
        // Matching dimensions guarantee that the two arrays have equal length.
        if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
            throw new IllegalArgumentException("Images source and result must have equal dimensions and types.");

        // All checkings pass => execute.
        switch (Original.getType())
            {
            // 8-bit gray takes the 256-entry lookup-table path, so the landmarks must lie within
            // 0..255.
            case BufferedImage.TYPE_BYTE_GRAY:
                Filter(
                    ((DataBufferByte) (Original.getRaster().getDataBuffer())).getData(),
                    ((DataBufferByte) (Result.getRaster().getDataBuffer())).getData(),
                    OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
                break;

            // 16-bit gray uses the 65536-entry table, so the landmarks must lie within 0..65535.
            case BufferedImage.TYPE_USHORT_GRAY:
                Filter(
                    ((DataBufferUShort) (Original.getRaster().getDataBuffer())).getData(),
                    ((DataBufferUShort) (Result.getRaster().getDataBuffer())).getData(),
                    OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
                break;

            default:
                throw new IllegalArgumentException("Image type not supported.");
            }
        }

    /**
     * Only custom images backed by float or double buffers are accepted. The result is a fresh
     * single-band image of the same buffer kind, so the type check in the two-image overload
     * passes.
     */
    public BufferedImage Filter(BufferedImage Original, double LandMarkInf, double LandMarkSup, int nbCPU)
        {
        // Several checkings.
        if (Original.getRaster().getNumBands() != 1)
            throw new IllegalArgumentException("Only single channel images supported.");

        // Any type outside the cases below throws before a result is allocated.
        BufferedImage Result = null;

        // All checkings pass => execute.
        switch (Original.getType())
            {
            case BufferedImage.TYPE_CUSTOM:
                switch (Original.getRaster().getDataBuffer().getDataType())
                    {
                    case DataBuffer.TYPE_FLOAT:
                        Result = ImageNew.Float(Original.getWidth(), Original.getHeight(), 1);
                        break;

                    case DataBuffer.TYPE_DOUBLE:
                        Result = ImageNew.Double(Original.getWidth(), Original.getHeight(), 1);
                        break;

                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported.");
                    }
                // Delegates to the overload that writes into Result, which derives the old range
                // from the input samples.
                Filter(Original, LandMarkInf, LandMarkSup, Result, nbCPU);
                return Result;

            default:
                throw new IllegalArgumentException("Image type not supported.");
            }
        }

    /**
     * The floating-point variant of the two-image filter. The double landmarks are narrowed to
     * float for float buffers and passed through unchanged for double buffers.
     */
    public void Filter(BufferedImage Original, double LandMarkInf, double LandMarkSup, BufferedImage Result, int nbCPU)
        {
        // Several checkings.
        if (Original.getRaster().getNumBands() != 1)
            throw new IllegalArgumentException("Only single channel images supported.");

        if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
            throw new IllegalArgumentException("Images source and result must have equal dimensions and types.");

        // All checkings pass => execute.
        switch (Original.getType())
            {
            case BufferedImage.TYPE_CUSTOM:
                switch (Original.getRaster().getDataBuffer().getDataType())
                    {
                    case DataBuffer.TYPE_FLOAT:
                        {
                        // Backing arrays of both rasters, so the mapping writes directly into
                        // Result's pixels.
                        float[] fbin = (((DataBufferFloat) (Original.getRaster().getDataBuffer())).getData());
                        float[] fbout = (((DataBufferFloat) (Result.getRaster().getDataBuffer())).getData());
                        // The landmarks are cast to float here, so very large or very precise
                        // double landmarks lose precision before A and B are computed.
                        Filter(
                            fbin, fbout,
                            (float)AF.Minimum(fbin),
                            (float)AF.Maximum(fbin),
                            (float)LandMarkInf, (float)LandMarkSup);
                        }
                        break;

                    case DataBuffer.TYPE_DOUBLE:
                        {
                        // The double path keeps full precision throughout.
                        double[] dbin = (((DataBufferDouble) (Original.getRaster().getDataBuffer())).getData());
                        double[] dbout = (((DataBufferDouble) (Result.getRaster().getDataBuffer())).getData());
                        Filter(
                            dbin, dbout,
                            AF.Minimum(dbin),
                            AF.Maximum(dbin),
                            LandMarkInf, LandMarkSup);
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported.");
                    }
                break;

            default:
                throw new IllegalArgumentException("Image type not supported.");
            }
        }

    /**
     * Like the two-landmark allocating overload, but with an explicit old range, so values outside
     * [OldLandMarkInf, OldLandMarkSup] extrapolate on the same line instead of being clipped.
     */
    public BufferedImage Filter(BufferedImage Original, double OldLandMarkInf, double OldLandMarkSup, double LandMarkInf, double LandMarkSup, int nbCPU)
        {
        // Several checkings.
        if (Original.getRaster().getNumBands() != 1)
            throw new IllegalArgumentException("Only single channel images supported.");

        BufferedImage Result = null;

        // All checkings pass => execute.
        switch (Original.getType())
            {
            case BufferedImage.TYPE_CUSTOM:
                switch (Original.getRaster().getDataBuffer().getDataType())
                    {
                    case DataBuffer.TYPE_FLOAT:
                        Result = ImageNew.Float(Original.getWidth(), Original.getHeight(), 1);
                        break;

                    case DataBuffer.TYPE_DOUBLE:
                        Result = ImageNew.Double(Original.getWidth(), Original.getHeight(), 1);
                        break;

                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported.");
                    }
                // Delegates with all four landmarks unchanged.
                Filter(Original, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup, Result, nbCPU);
                return Result;

            default:
                throw new IllegalArgumentException("Image type not supported.");
            }
        }

    /**
     * Explicit-range floating-point mapping. The dispatch and checks mirror the two-landmark
     * overload above, but no extremes are computed from the data.
     */
    public void Filter(BufferedImage Original, double OldLandMarkInf, double OldLandMarkSup, double LandMarkInf, double LandMarkSup, BufferedImage Result, int nbCPU)
        {
        // Several checkings.
        if (Original.getRaster().getNumBands() != 1)
            throw new IllegalArgumentException("Only single channel images supported.");

        if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
            throw new IllegalArgumentException("Images source and result must have equal dimensions and types.");

        // All checkings pass => execute.
        switch (Original.getType())
            {
            case BufferedImage.TYPE_CUSTOM:
                switch (Original.getRaster().getDataBuffer().getDataType())
                    {
                    case DataBuffer.TYPE_FLOAT:
                        {
                        float[] fbin = (((DataBufferFloat) (Original.getRaster().getDataBuffer())).getData());
                        float[] fbout = (((DataBufferFloat) (Result.getRaster().getDataBuffer())).getData());
                        Filter(
                            fbin, fbout,
                            (float)OldLandMarkInf, (float)OldLandMarkSup,
                            (float)LandMarkInf, (float)LandMarkSup);
                        }
                        break;

                    case DataBuffer.TYPE_DOUBLE:
                        {
                        double[] dbin = (((DataBufferDouble) (Original.getRaster().getDataBuffer())).getData());
                        double[] dbout = (((DataBufferDouble) (Result.getRaster().getDataBuffer())).getData());
                        Filter(
                            dbin, dbout,
                            OldLandMarkInf, OldLandMarkSup,
                            LandMarkInf, LandMarkSup);
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported.");
                    }
                break;

            default:
                throw new IllegalArgumentException("Image type not supported.");
            }
        }

	/**
	 * Allocates a result like the input and delegates to the percentile-based overload below.
	 */
	public BufferedImage FilterWithConditions(BufferedImage Original, double LowerCut, double UpperCut, int ForbiddenValue, int RangeMin, int RangeMax, int nbCPU)
		{
	    BufferedImage result = ImageNew.Same(Original);
		FilterWithConditions(Original, LowerCut, UpperCut, ForbiddenValue, RangeMin, RangeMax, result, nbCPU);
		return result;
		}

	/**
	 * Chooses the old range by trimming LowerCut percent of the pixel count from the dark end and
	 * UpperCut percent from the bright end of the histogram. It then maps that range linearly onto
	 * [RangeMin, RangeMax]. ForbiddenValue is passed to the histogram fill.
	 */
	public void FilterWithConditions(BufferedImage Original, double LowerCut, double UpperCut, int ForbiddenValue, int RangeMin, int RangeMax, BufferedImage Result, int nbCPU)
		{
		// Several checkings.
		if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
			throw new IllegalArgumentException("Images have different types or dimensions.");

		// The cuts are percentages of the total pixel count, so each must stay within [0,100].
		if ((LowerCut < 0) || (100 < LowerCut))
			throw new IllegalArgumentException("LowerCut must be within range [0,100].");

		if ((UpperCut < 0) || (100 < UpperCut))
			throw new IllegalArgumentException("UpperCut must be within range [0,100].");

		// All checkings pass => execute.
		histogram.Fill(Original, ForbiddenValue);
		int[] hist = histogram.getValues(0);
		// Total count of all bins, the denominator of every percentage below.
		int sum = (int)AF.Integral(hist);
		int minrange = 0;
		int nb = hist[minrange];
		// Grows minrange until the cumulative share from bin 0 reaches LowerCut. Example: with sum
		// = 1000 and LowerCut = 5, it stops at the first bin where the running count reaches 50.
		// With LowerCut = 0 it stays at 0. With an empty histogram the ratio is NaN, the test is
		// false, and the loop does not run.
		while ((((double)nb / sum) * 100) < LowerCut)
			nb += hist[++minrange];
		// The mirror walk from the top bin downward, stopping once the share counted from the top
		// reaches UpperCut.
		int maxrange = hist.length - 1;
		nb = hist[maxrange];
		while ((((double)nb / sum) * 100) < UpperCut)
			nb += hist[--maxrange];
		// Only the local reference is dropped. The histogram still owns its values.
		hist = null;

		// Bin indices serve directly as the old gray-level landmarks, so the integer overload
		// receives the same minrange and maxrange for 8-bit and 16-bit images.
		switch (Original.getType())
			{
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_USHORT_GRAY:
				Filter(Original, minrange, maxrange, RangeMin, RangeMax, Result, nbCPU);
				break;

			case BufferedImage.TYPE_CUSTOM:
				switch (Original.getRaster().getDataBuffer().getDataType())
					{
					case DataBuffer.TYPE_INT:
						Filter(Original, minrange, maxrange, RangeMin, RangeMax, Result, nbCPU);
						break;

					default:
						throw new UnsupportedOperationException("Image type not supported.");
					}
				break;

			default:
				throw new UnsupportedOperationException("Image type not supported.");
            }
		}
    /**
     * Allocates a result like the input and maps each channel using the stored new landmarks.
     */
    @Override
    public DV Filter(DV Original, int nbCPU)
        {
        DV result = DvNew.Same(Original);
        Filter(Original, result, nbCPU);
        return result;
        }

    /**
     * Fills the shared histogram from every channel and forwards it, so each channel later uses
     * its own min and max.
     */
    public DV Filter(DV Original, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        histogram.Fill(Original);
        return Filter(Original, histogram, LandMarkInf, LandMarkSup, nbCPU);
        }

    public DV Filter(DV Original, Histogram histogram, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        DV result = DvNew.Same(Original);
        Filter(Original, result, histogram, LandMarkInf, LandMarkSup, nbCPU);
        return result;
        }

    public DV Filter(DV Original, int channel, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        DV result = DvNew.Same(Original);
        Filter(Original, result, channel, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup, nbCPU);
        return result;
        }

    /**
     * As in the image version, the old range comes from the histogram and the target from NewInf
     * and NewSup. Here there is no -1 check, so before any coefficients are computed the target is
     * [-1, -1].
     */
    @Override
    public void Filter(DV Original, DV Result, int nbCPU)
        {
        histogram.Fill(Original);
        Filter(Original, Result, histogram, (int)NewInf, (int)NewSup, nbCPU);
        }

    /**
     * Each channel c is mapped from [min c, max c] to the same target. Every call recomputes A and
     * B, so after the loop they describe the last channel only.
     */
    public void Filter(DV Original, DV Result, Histogram histogram, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        // Filter each dv channel with original values.
        for (int c = 0; c < Original.Channel; c++)
            Filter(Original, Result, c, histogram.getMinColors()[c], histogram.getMaxColors()[c], LandMarkInf, LandMarkSup, nbCPU);
        }

    public void Filter(DV Original, DV Result, int channel, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        // Filter using these original values.
        Filter(Original, Result, channel, (int)DF.Minimum(Original, channel), (int)DF.Maximum(Original, channel), LandMarkInf, LandMarkSup, nbCPU);
        }

    /**
     * Maps a single channel of the DV. Each element type goes to its matching array-level Filter,
     * and the channel buffers are written in place.
     */
    public void Filter(DV Original, DV Result, int channel, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup, int nbCPU)
        {
        // Several checkings.
        if (!DvTools.areDimensionsAndTypeEqual(Original, Result))
            throw new IllegalArgumentException("DV source and result must have equal dimensions and types.");

        // All checkings pass => execute.
        switch (Original.Type)
            {
            // Byte channels use the 256-entry lookup table, so the landmarks must lie within
            // 0..255.
            case DV.TYPE_BYTE_GRAY:
                Filter(Original.getDataBufferByte(channel), Result.getDataBufferByte(channel), OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
                break;

            case DV.TYPE_SHORT_GRAY:
                Filter(Original.getDataBufferShort(channel), Result.getDataBufferShort(channel), OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
                break;

            // Int channels are mapped arithmetically with rounding, so no table limits the range.
            case DV.TYPE_INT_GRAY:
                Filter(Original.getDataBufferInt(channel), Result.getDataBufferInt(channel), OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
                break;

            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
            }
        }

    /**
     * Derives A and B so that oldmin maps to newmin and oldmax maps to newmax, and stores all four
     * landmarks for Parameters() and parameterless calls. Equal bounds are allowed; only a
     * reversed range throws.
     */
    private void ComputeCoefficients(double oldmin, double oldmax, double newmin, double newmax)
        {
        if (oldmin > oldmax)
            throw new IllegalArgumentException("Old landmarks error: " + oldmin + " >= " + oldmax);

        if (newmin > newmax)
            throw new IllegalArgumentException("New landmarks error: " + newmin + " >= " + newmax);

        // The landmarks are stored before the degenerate-case return, so Parameters() reflects
        // this call in both branches.
        OldInf = oldmin;
        OldSup = oldmax;
        NewInf = newmin;
        NewSup = newmax;

        // A degenerate range on both sides leaves values unchanged. If only the old range is
        // degenerate, every value maps to the new minimum.
        if (oldmin == oldmax)
            {
            // f = x, or f = newmin.
            A = (newmin == newmax) ? 1 : 0;
            B = (newmin == newmax) ? 0 : newmin;
            return;
            }

        // Example: old [10, 50] and new [0, 255] give A = 255 / 40 = 6.375 and B = 0 - 6.375 * 10
        // = -63.75. Then x = 10 maps to 0, x = 50 maps to 255, and x = 30 maps to 127.5.
        A = (newmax - newmin) / (oldmax - oldmin);
        B = newmin - (A * oldmin);
        }

    /**
     * Allocating wrapper: a new array of the same length receives the mapping.
     */
    public int[] Filter(int[] Original, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup)
        {
        int[] result = new int[Original.length];
        Filter(Original, result, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        return result;
        }

    /**
     * Integer data is not clamped. Values outside the old range continue along the line, for
     * example x = 60 maps to 318.75 with the sample coefficients above, which rounds to 319.
     */
    public void Filter(int[] Original, int[] Result, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup)
        {
        // Several checkings.
        if (Original.length != Result.length)
            throw new IllegalArgumentException("Original and Result arrays have different dimensions.");

        ComputeCoefficients(OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        // Copies the coefficients into locals so the loop reads locals rather than fields.
        double a = A;
        double b = B;
        for (int x = 0; x < Original.length; x++)
            {
            double v = a * (Original[x]) + b;
            // Rounds half away from zero: 127.5 becomes 128 and -2.5 becomes -3. The sign test is
            // needed because the int cast truncates toward zero.
            Result[x] = (int)(v < 0 ? v - 0.5 : v + 0.5);
            }
        }

    public byte[] Filter(byte[] Original, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup)
        {
        byte[] result = new byte[Original.length];
        Filter(Original, result, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        return result;
        }

    /**
     * Builds a 256-entry table: inputs below OldLandMarkInf map to LandMarkInf, inputs inside the
     * old range follow the line, and inputs above OldLandMarkSup map to LandMarkSup. It then looks
     * up each sample.
     */
    public void Filter(byte[] Original, byte[] Result, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup)
        {
        // Several checkings.
        if (Original.length != Result.length)
            throw new IllegalArgumentException("Original and Result arrays have different dimensions.");

        ComputeCoefficients(OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        double a = A;
        double b = B;

        // Creates a Lut and apply it.
        byte[] Lut = new byte[256];
        // Arrays.fill needs OldLandMarkInf within 0..256, and the loops below need OldLandMarkSup
        // below 256, or the table writes go out of bounds.
        Arrays.fill(Lut, 0, OldLandMarkInf, (byte)LandMarkInf);
        for (int x = OldLandMarkInf; x <= OldLandMarkSup; x++)
            Lut[x] = (byte)(a * (x) + b + 0.5);
        for (int x = OldLandMarkSup + 1; x < Lut.length; x++)
            Lut[x] = (byte)LandMarkSup;
        // The & 0xff mask turns Java's signed byte into an index 0..255, so a pixel stored as -1
        // reads entry 255.
        for (int x = 0; x < Original.length; x++)
            Result[x] = Lut[Original[x] & 0xff];
        }

    public short[] Filter(short[] Original, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup)
        {
        short[] result = new short[Original.length];
        Filter(Original, result, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        return result;
        }

    /**
     * The same clamping scheme as the byte version, with a 65536-entry table for 16-bit samples.
     */
    public void Filter(short[] Original, short[] Result, int OldLandMarkInf, int OldLandMarkSup, int LandMarkInf, int LandMarkSup)
        {
        // Several checkings.
        if (Original.length != Result.length)
            throw new IllegalArgumentException("Original and Result arrays have different dimensions.");

        ComputeCoefficients(OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        double a = A;
        double b = B;

        // Creates a Lut and apply it.
        short[] Lut = new short[65536];
        // The landmarks must lie within 0..65535 for the fill and the loops to stay inside the
        // table.
        Arrays.fill(Lut, 0, OldLandMarkInf, (short)LandMarkInf);
        for (int x = OldLandMarkInf; x <= OldLandMarkSup; x++)
            Lut[x] = (short)(a * (x) + b + 0.5);
        for (int x = OldLandMarkSup + 1; x < Lut.length; x++)
            Lut[x] = (short)LandMarkSup;
        // The & 0xffff mask reads each short as an unsigned 0..65535 index, matching how 16-bit
        // gray pixels are stored.
        for (int x = 0; x < Original.length; x++)
            Result[x] = Lut[Original[x] & 0xffff];
        }

    public float[] Filter(float[] Original, float OldLandMarkInf, float OldLandMarkSup, float LandMarkInf, float LandMarkSup)
        {
        float[] result = new float[Original.length];
        Filter(Original, result, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        return result;
        }

    /**
     * No table, clamping or rounding. For example old [0, 1] and new [0, 100] map 1.5 to 150 and
     * -0.2 to -20.
     */
    public void Filter(float[] Original, float[] Result, float OldLandMarkInf, float OldLandMarkSup, float LandMarkInf, float LandMarkSup)
        {
        // Several checkings.
        if (Original.length != Result.length)
            throw new IllegalArgumentException("Original and Result arrays have different dimensions.");

        ComputeCoefficients(OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        double a = A;
        double b = B;

        // The product is computed in double and narrowed to float on store.
        for (int x = 0; x < Original.length; x++)
            Result[x] = (float)(a * Original[x] + b);
        }

    public double[] Filter(double[] Original, double OldLandMarkInf, double OldLandMarkSup, double LandMarkInf, double LandMarkSup)
        {
        double[] result = new double[Original.length];
        Filter(Original, result, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        return result;
        }

    /**
     * Applies the line exactly in double with no clamping, so out-of-range inputs extrapolate.
     */
    public void Filter(double[] Original, double[] Result, double OldLandMarkInf, double OldLandMarkSup, double LandMarkInf, double LandMarkSup)
        {
        // Several checkings.
        if (Original.length != Result.length)
            throw new IllegalArgumentException("Original and Result arrays have different dimensions.");

        ComputeCoefficients(OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        double a = A;
        double b = B;

        for (int x = 0; x < Original.length; x++)
            Result[x] = a * Original[x] + b;
        }

    /**
     * The old range comes from the whole 2D array, and a new result array is allocated.
     */
    public double[][] Filter(double[][] Original, double LandMarkInf, double LandMarkSup)
        {
        return Filter(Original, AF.Minimum(Original), AF.Maximum(Original), LandMarkInf, LandMarkSup);
        }

    public void Filter(double[][] Original, double[][] Result, double LandMarkInf, double LandMarkSup)
        {
        Filter(Original, Result, AF.Minimum(Original), AF.Maximum(Original), LandMarkInf, LandMarkSup);
        }

    public double[][] Filter(double[][] Original, double OldLandMarkInf, double OldLandMarkSup, double LandMarkInf, double LandMarkSup)
        {
        // The result is rectangular, with every row as wide as row 0 of the input.
        double[][] result = new double[Original.length][Original[0].length];
        Filter(Original, result, OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
        return result;
        }

    /**
     * Only the outer length and row 0 widths are compared, so every row of both arrays must hold
     * at least width entries.
     */
    public void Filter(double[][] Original, double[][] Result, double OldLandMarkInf, double OldLandMarkSup, double LandMarkInf, double LandMarkSup)
        {
        // Several checkings.
        if ((Original.length == Result.length) && (Original[0].length == Result[0].length))
            {
            int height = Original.length;
            int width = Original[0].length;
            ComputeCoefficients(OldLandMarkInf, OldLandMarkSup, LandMarkInf, LandMarkSup);
            double a = A;
            double b = B;
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    Result[y][x] = a * Original[y][x] + b;
            }
        else
            throw new IllegalArgumentException("Original and Result arrays have various dimensions.");
        }

    /**
     * The slope from the most recent coefficient computation, or 0 before any.
     */
    public double A()
        {
        return A;
        }

    /**
     * The offset from the most recent coefficient computation, or 0 before any.
     */
    public double B()
        {
        return B;
        }

    /**
     * Expects exactly four boxed Double values in the order old inf, old sup, new inf, new sup. An
     * Integer argument fails the cast. It computes A and B at once, which lets the parameterless
     * Filter overloads run.
     */
    @Override
    public void Parameters(Object... parameters)
        {
        if (parameters.length != 4)
            throw new IllegalArgumentException("Exactly 4 parameters required.");

        ComputeCoefficients((Double)parameters[0], (Double)parameters[1], (Double)parameters[2], (Double)parameters[3]);
        }

    @Override
    public List<Object> Parameters()
        {
        // Returns the four stored landmarks in the order Parameters(Object...) accepts them, or
        // -1s if none were set.
        List<Object> params = new ArrayList<Object>(4);
        params.add(Double.valueOf(OldInf));
        params.add(Double.valueOf(OldSup));
        params.add(Double.valueOf(NewInf));
        params.add(Double.valueOf(NewSup));
        return params;
        }

    /**
     * Zero because the mapping uses no neighbouring samples.
     */
    @Override
    public int BorderEffectSizeX()
        {
        return 0;
        }

    @Override
    public int BorderEffectSizeY()
        {
        return 0;
        }

    @Override
    public int BorderEffectSizeZ()
        {
        return 0;
        }

    /**
     * Returns a fresh instance with -1 landmarks and 0 coefficients. This instance's parameters
     * are not copied, so Parameters must be called on the clone before any parameterless Filter.
     */
    @Override
    public SignalFilter Clone()
        {
        return new DynamicExpansion();
        }
}
