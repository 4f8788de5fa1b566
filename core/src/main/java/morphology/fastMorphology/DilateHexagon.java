/*
 * Dilates 2-D grids of byte, short, int, float or double samples with a hexagonal neighbourhood,
 * as a FastMorphology implementation. Both public entry points check the order, switch on the type
 * code and call a private per-type Filter. The interlaced entry passes the real channel count; the
 * planar entry filters each array with a channel count of 1. Each per-type Filter repeats a
 * single-step pass sewidth times through a whole-image scratch copy. Each pass streams the rows
 * through small line buffers, combining every row with shifted copies of itself and of its
 * neighbours.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import mathematics.Maths;

import utils.memory.Allocator;

public class DilateHexagon implements FastMorphology
{
	/** Default allocator. */
	private final Allocator allocator = Allocator.Instance();

	//////////////////////////////////////////////////////////////////////
	/// Public INTERFACE
	//////////////////////////////////////////////////////////////////////

	@Override
	public synchronized void Kill()
	{
	}

	/**
	 * Samples are interlaced, with channel values stored side by side for each pixel. Every shift
	 * moves by channel positions, so a sample is only ever paired with the same channel of the
	 * neighbouring pixel, and each channel is dilated on its own.
	 */
	@Override
	public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, int sewidth,
			Object result, int nbCPU)
	{
		// sewidth counts unit hexagon passes. Values below 1 are rejected here, before the type
		// switch, so no array is cast or touched.
		if (sewidth < 1)
			throw new IllegalArgumentException("The structuring element order must be positive.");

		// The type code alone picks the array type to cast to. If the code does not match the real
		// arrays, the cast throws ClassCastException.
		switch (type)
		{
		case FastMorphology.TYPE_DOUBLE:
			Filter((double[]) source, sizex, sizey, channel, sewidth, (double[]) result);
			break;
		case FastMorphology.TYPE_FLOAT:
			Filter((float[]) source, sizex, sizey, channel, sewidth, (float[]) result);
			break;
		case FastMorphology.TYPE_SHORT:
			Filter((short[]) source, sizex, sizey, channel, sewidth, (short[]) result);
			break;
		case FastMorphology.TYPE_BYTE:
			Filter((byte[]) source, sizex, sizey, channel, sewidth, (byte[]) result);
			break;
		case FastMorphology.TYPE_INT:
			Filter((int[]) source, sizex, sizey, channel, sewidth, (int[]) result);
			break;
		default:
			throw new IllegalArgumentException("Object type unknown.");
		}
	}

	/**
	 * In this planar form, each element of sources is one channel's sizex by sizey grid. It is
	 * filtered into the results element with the same index, so results must be at least as long
	 * as sources.
	 */
	@Override
	public void Filter(Object[] sources, int sizex, int sizey, int sizez, int type, int sewidth, Object[] results,
			int nbCPU)
	{
		if (sewidth < 1)
			throw new IllegalArgumentException("The structuring element order must be positive.");

		switch (type)
		{
		case FastMorphology.TYPE_DOUBLE:
			// Each channel finishes all of its passes before the next channel starts.
			for (int c = 0; c < sources.length; ++c)
				Filter((double[]) sources[c], sizex, sizey, 1, sewidth, (double[]) results[c]);
			break;
		case FastMorphology.TYPE_FLOAT:
			for (int c = 0; c < sources.length; ++c)
				Filter((float[]) sources[c], sizex, sizey, 1, sewidth, (float[]) results[c]);
			break;
		case FastMorphology.TYPE_SHORT:
			for (int c = 0; c < sources.length; ++c)
				Filter((short[]) sources[c], sizex, sizey, 1, sewidth, (short[]) results[c]);
			break;
		case FastMorphology.TYPE_BYTE:
			for (int c = 0; c < sources.length; ++c)
				Filter((byte[]) sources[c], sizex, sizey, 1, sewidth, (byte[]) results[c]);
			break;
		case FastMorphology.TYPE_INT:
			for (int c = 0; c < sources.length; ++c)
				Filter((int[]) sources[c], sizex, sizey, 1, sewidth, (int[]) results[c]);
			break;
		default:
			throw new IllegalArgumentException("Object type unknown.");
		}
	}

	//////////////////////////////////////////////////////////////////////
	/// DilateRight PROCESSING OPERATIONS
	//////////////////////////////////////////////////////////////////////

	private void DilateRight(byte[] src, int chan, int lmc, byte[] res)
	{
		// Pairs each of the first lmc samples with the sample chan positions to its right, which
		// is the same channel of the next pixel, and writes the larger into res. With width 4 and
		// chan 1, lmc is 3, so res[k] = max(src[k], src[k+1]) for k = 0 to 2.
		ArrayMM.MaximumUnsigned(src, 0, src, chan, res, 0, lmc);
		// The last pixel has no right neighbour, so its chan samples are copied unchanged.
		System.arraycopy(src, lmc, res, lmc, chan);
	}

	private void DilateRight(short[] src, int chan, int lmc, short[] res)
	{
		// Same as the byte form. The Unsigned maximum is used because Java stores short samples as
		// signed values.
		ArrayMM.MaximumUnsigned(src, 0, src, chan, res, 0, lmc);
		System.arraycopy(src, lmc, res, lmc, chan);
	}

	private void DilateRight(int[] src, int chan, int lmc, int[] res)
	{
		// int, float and double samples use the signed Maximum.
		ArrayMM.Maximum(src, 0, src, chan, res, 0, lmc);
		System.arraycopy(src, lmc, res, lmc, chan);
	}

	private void DilateRight(float[] src, int chan, int lmc, float[] res)
	{
		ArrayMM.Maximum(src, 0, src, chan, res, 0, lmc);
		System.arraycopy(src, lmc, res, lmc, chan);
	}

	private void DilateRight(double[] src, int chan, int lmc, double[] res)
	{
		ArrayMM.Maximum(src, 0, src, chan, res, 0, lmc);
		System.arraycopy(src, lmc, res, lmc, chan);
	}

	//////////////////////////////////////////////////////////////////////
	/// DilateLeft PROCESSING OPERATIONS
	//////////////////////////////////////////////////////////////////////

	private void DilateLeft(byte[] src, int chan, int lmc, byte[] res)
	{
		// Mirror of DilateRight: starting at offset chan, res takes the larger of each sample and
		// the sample chan positions to its left. With width 4 and chan 1, res[k] = max(src[k],
		// src[k-1]) for k = 1 to 3.
		ArrayMM.MaximumUnsigned(src, chan, src, 0, res, chan, lmc);
		// The first pixel has no left neighbour, so it keeps its own values.
		System.arraycopy(src, 0, res, 0, chan);
	}

	private void DilateLeft(short[] src, int chan, int lmc, short[] res)
	{
		ArrayMM.MaximumUnsigned(src, chan, src, 0, res, chan, lmc);
		System.arraycopy(src, 0, res, 0, chan);
	}

	private void DilateLeft(int[] src, int chan, int lmc, int[] res)
	{
		ArrayMM.Maximum(src, chan, src, 0, res, chan, lmc);
		System.arraycopy(src, 0, res, 0, chan);
	}

	private void DilateLeft(float[] src, int chan, int lmc, float[] res)
	{
		ArrayMM.Maximum(src, chan, src, 0, res, chan, lmc);
		System.arraycopy(src, 0, res, 0, chan);
	}

	private void DilateLeft(double[] src, int chan, int lmc, double[] res)
	{
		ArrayMM.Maximum(src, chan, src, 0, res, chan, lmc);
		System.arraycopy(src, 0, res, 0, chan);
	}

	//////////////////////////////////////////////////////////////////////
	/// FILTERING
	/// Hexagonal dilation.
	//////////////////////////////////////////////////////////////////////

	private void Filter(byte[] in, int width, int height, int channel, int sewidth, byte[] out)
	{
		// The scratch copy means the passes never write into the caller's in array; each pass
		// reads tmp and writes out.
		byte tmp[] = allocator.newByteArray(in.length);
		System.arraycopy(in, 0, tmp, 0, tmp.length);

		// sewidth - 1 passes feed their result back through tmp, and one more pass below writes
		// straight into out, for sewidth passes in total. With sewidth 3, the loop runs twice and
		// then once more.
		for (int i = 0; i < sewidth - 1; ++i)
		{
			Filter(tmp, width, height, channel, out);
			System.arraycopy(out, 0, tmp, 0, tmp.length);
		}

		Filter(tmp, width, height, channel, out);
		// tmp goes back to the allocator it came from once the last pass has filled out.
		tmp = allocator.Release(tmp);
	}

	/**
	 * One unit hexagonal dilation. Each output pixel is the maximum of three pixels in its own row
	 * (left, centre, right) and two pixels from each adjacent row. For an even output row these
	 * are the centre and its right neighbour; for an odd row, the centre and its left neighbour.
	 * Rows 0 and 1 are always read, so height must be at least 2.
	 */
	private void Filter(byte[] in, int width, int height, int channel, byte[] out)
	{
		int i = 0;
		int pos = 0;
		// wc is the sample count of one row. wc1 = wc - channel counts the samples that have a
		// neighbour one pixel over; for example, width 5 with 3 channels gives wc 15 and wc1 12.
		int wc = width * channel;
		int wc1 = wc - channel;

		// lineIn holds the raw row; lineTmp1 and lineTmp2 hold the two previous rows after one
		// shift; lineTmp3 holds the newly read row after one shift; lineTmp4 holds the centre row
		// after both shifts; lineOut holds the maximum of the two neighbour rows.
		byte[] lineIn = new byte[wc];
		byte[] lineOut = new byte[wc];
		byte[] lineTmp1 = new byte[wc];
		byte[] lineTmp2 = new byte[wc];
		byte[] lineTmp3 = new byte[wc];
		byte[] lineTmp4 = new byte[wc];

		System.arraycopy(in, pos, lineIn, 0, wc);

		// First line.
		DilateLeft(lineIn, channel, wc1, lineTmp1);
		// Shifting row 0 left and then right gives its full three-wide maximum in lineTmp4.
		// lineTmp1 keeps the left-only result, which is row 0's contribution to output row 1.
		DilateRight(lineTmp1, channel, wc1, lineTmp4);

		++i;
		pos = wc;
		System.arraycopy(in, pos, lineIn, 0, wc);

		// Row 1 shifted right serves two uses: its contribution to output row 0, which only looks
		// down, and the half-finished centre for output row 1.
		DilateRight(lineIn, channel, wc1, lineTmp2);
		// Output row 0 has no row above, so it combines only its own three-wide row with row 1's
		// centre-plus-right values.
		ArrayMM.MaximumUnsigned(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

		// Process the remaining lines, alternating the shift direction.
		++i;
		// pos now points at row 2, since wc << 1 equals 2 * wc.
		pos = wc << 1;
		// Step i reads row i and finishes output row i-1, one row behind the input. Each row k is
		// shifted once, left when k is even and right when k is odd; lineTmp1 and lineTmp2 hold
		// rows i-2 and i-1 in that state.
		while (i < height)
		{
			System.arraycopy(in, pos, lineIn, 0, wc);

			// For even i, row i gets its left shift, and row i-1 (odd, already shifted right) gets
			// the left shift that makes it three wide; odd i does the mirror. For i = 2, lineTmp3
			// becomes row 2 shifted left and lineTmp4 becomes row 1 at full width.
			if (Maths.ModuloDyadic(i, 2) == 0)
			{
				DilateLeft(lineIn, channel, wc1, lineTmp3);
				DilateLeft(lineTmp2, channel, wc1, lineTmp4);
			} else
			{
				DilateRight(lineIn, channel, wc1, lineTmp3);
				DilateRight(lineTmp2, channel, wc1, lineTmp4);
			}

			// Rows i-2 and i have the same parity, so they carry the same one-sided shift. Their
			// maximum is the combined upper and lower contribution to output row i-1.
			ArrayMM.MaximumUnsigned(lineTmp1, lineTmp3, lineOut);
			// pos - wc is where row i-1 starts in out.
			ArrayMM.MaximumUnsigned(lineTmp4, 0, lineOut, 0, out, pos - wc, wc);

			// The buffers are rotated instead of copied: the two newest shifted rows move down one
			// slot, and the oldest buffer is reused as lineTmp3.
			byte[] lineTmp = lineTmp1;
			lineTmp1 = lineTmp2;
			lineTmp2 = lineTmp3;
			lineTmp3 = lineTmp;

			++i;
			pos += wc;
		}

		// After the loop, i equals height and lineTmp2 holds the last row with one shift. This
		// branch adds the other shift. For example, height 5 leaves i = 5, which is odd, so the
		// last row (row 4, shifted left) is now shifted right.
		if (Maths.ModuloDyadic(i, 2) == 0)
			DilateLeft(lineTmp2, channel, wc1, lineTmp4);
		else
			DilateRight(lineTmp2, channel, wc1, lineTmp4);

		// The last row has no row below, so only row height-2 from lineTmp1 joins it; pos - wc is
		// where the last row starts in out.
		ArrayMM.MaximumUnsigned(lineTmp4, 0, lineTmp1, 0, out, pos - wc, wc);

		lineTmp4 = null;
		lineTmp3 = null;
		lineTmp2 = null;
		lineTmp1 = null;
		lineOut = null;
		lineIn = null;
	}

	/**
	 * Same multi-pass scheme as the byte version, applied to short samples.
	 */
	private void Filter(short[] in, int width, int height, int channel, int sewidth, short[] out)
	{
		short tmp[] = allocator.newShortArray(in.length);
		System.arraycopy(in, 0, tmp, 0, tmp.length);

		for (int i = 0; i < sewidth - 1; ++i)
		{
			Filter(tmp, width, height, channel, out);
			System.arraycopy(out, 0, tmp, 0, tmp.length);
		}

		Filter(tmp, width, height, channel, out);
		tmp = allocator.Release(tmp);
	}

	/**
	 * Same single pass as the byte version; the line buffers and the rotation work the same way
	 * for short samples.
	 */
	private void Filter(short[] in, int width, int height, int channel, short[] out)
	{
		int i = 0;
		int pos = 0;
		int wc = width * channel;
		int wc1 = wc - channel;

		short[] lineIn = new short[wc];
		short[] lineOut = new short[wc];
		short[] lineTmp1 = new short[wc];
		short[] lineTmp2 = new short[wc];
		short[] lineTmp3 = new short[wc];
		short[] lineTmp4 = new short[wc];

		System.arraycopy(in, pos, lineIn, 0, wc);

		// First line.
		DilateLeft(lineIn, channel, wc1, lineTmp1);
		DilateRight(lineTmp1, channel, wc1, lineTmp4);

		++i;
		pos = wc;
		System.arraycopy(in, pos, lineIn, 0, wc);

		DilateRight(lineIn, channel, wc1, lineTmp2);
		ArrayMM.MaximumUnsigned(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

		// Process the remaining lines, alternating the shift direction.
		++i;
		pos = wc << 1;
		while (i < height)
		{
			System.arraycopy(in, pos, lineIn, 0, wc);

			if (Maths.ModuloDyadic(i, 2) == 0)
			{
				DilateLeft(lineIn, channel, wc1, lineTmp3);
				DilateLeft(lineTmp2, channel, wc1, lineTmp4);
			} else
			{
				DilateRight(lineIn, channel, wc1, lineTmp3);
				DilateRight(lineTmp2, channel, wc1, lineTmp4);
			}

			// The Unsigned maximum keeps short sample ordering consistent with the unsigned
			// DilateLeft and DilateRight used for short rows.
			ArrayMM.MaximumUnsigned(lineTmp1, lineTmp3, lineOut);
			ArrayMM.MaximumUnsigned(lineTmp4, 0, lineOut, 0, out, pos - wc, wc);

			short[] lineTmp = lineTmp1;
			lineTmp1 = lineTmp2;
			lineTmp2 = lineTmp3;
			lineTmp3 = lineTmp;

			++i;
			pos += wc;
		}

		if (Maths.ModuloDyadic(i, 2) == 0)
			DilateLeft(lineTmp2, channel, wc1, lineTmp4);
		else
			DilateRight(lineTmp2, channel, wc1, lineTmp4);

		ArrayMM.MaximumUnsigned(lineTmp4, 0, lineTmp1, 0, out, pos - wc, wc);

		lineTmp4 = null;
		lineTmp3 = null;
		lineTmp2 = null;
		lineTmp1 = null;
		lineOut = null;
		lineIn = null;
	}

	/**
	 * Same multi-pass scheme, applied to int samples.
	 */
	private void Filter(int[] in, int width, int height, int channel, int sewidth, int[] out)
	{
		int tmp[] = allocator.newIntArray(in.length);
		System.arraycopy(in, 0, tmp, 0, tmp.length);

		for (int i = 0; i < sewidth - 1; ++i)
		{
			Filter(tmp, width, height, channel, out);
			System.arraycopy(out, 0, tmp, 0, tmp.length);
		}

		Filter(tmp, width, height, channel, out);
		tmp = allocator.Release(tmp);
	}

	/**
	 * Same single pass as the byte version, but with the signed Maximum throughout.
	 */
	private void Filter(int[] in, int width, int height, int channel, int[] out)
	{
		int i = 0;
		int pos = 0;
		int wc = width * channel;
		int wc1 = wc - channel;

		int[] lineIn = new int[wc];
		int[] lineOut = new int[wc];
		int[] lineTmp1 = new int[wc];
		int[] lineTmp2 = new int[wc];
		int[] lineTmp3 = new int[wc];
		int[] lineTmp4 = new int[wc];

		System.arraycopy(in, pos, lineIn, 0, wc);

		// First line.
		DilateLeft(lineIn, channel, wc1, lineTmp1);
		DilateRight(lineTmp1, channel, wc1, lineTmp4);

		++i;
		pos = wc;
		System.arraycopy(in, pos, lineIn, 0, wc);

		DilateRight(lineIn, channel, wc1, lineTmp2);
		ArrayMM.Maximum(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

		// Process the remaining lines, alternating the shift direction.
		++i;
		pos = wc << 1;
		while (i < height)
		{
			System.arraycopy(in, pos, lineIn, 0, wc);

			if (Maths.ModuloDyadic(i, 2) == 0)
			{
				DilateLeft(lineIn, channel, wc1, lineTmp3);
				DilateLeft(lineTmp2, channel, wc1, lineTmp4);
			} else
			{
				DilateRight(lineIn, channel, wc1, lineTmp3);
				DilateRight(lineTmp2, channel, wc1, lineTmp4);
			}

			ArrayMM.Maximum(lineTmp1, lineTmp3, lineOut);
			ArrayMM.Maximum(lineTmp4, 0, lineOut, 0, out, pos - wc, wc);

			int[] lineTmp = lineTmp1;
			lineTmp1 = lineTmp2;
			lineTmp2 = lineTmp3;
			lineTmp3 = lineTmp;

			++i;
			pos += wc;
		}

		if (Maths.ModuloDyadic(i, 2) == 0)
			DilateLeft(lineTmp2, channel, wc1, lineTmp4);
		else
			DilateRight(lineTmp2, channel, wc1, lineTmp4);

		ArrayMM.Maximum(lineTmp4, 0, lineTmp1, 0, out, pos - wc, wc);

		lineTmp4 = null;
		lineTmp3 = null;
		lineTmp2 = null;
		lineTmp1 = null;
		lineOut = null;
		lineIn = null;

	}

	/**
	 * Same multi-pass scheme, applied to float samples.
	 */
	private void Filter(float[] in, int width, int height, int channel, int sewidth, float[] out)
	{
		float tmp[] = allocator.newFloatArray(in.length);
		System.arraycopy(in, 0, tmp, 0, tmp.length);

		for (int i = 0; i < sewidth - 1; ++i)
		{
			Filter(tmp, width, height, channel, out);
			System.arraycopy(out, 0, tmp, 0, tmp.length);
		}

		Filter(tmp, width, height, channel, out);
		tmp = allocator.Release(tmp);
	}

	/**
	 * Same single pass, with the signed float Maximum.
	 */
	private void Filter(float[] in, int width, int height, int channel, float[] out)
	{
		int i = 0;
		int pos = 0;
		int wc = width * channel;
		int wc1 = wc - channel;

		float[] lineIn = new float[wc];
		float[] lineOut = new float[wc];
		float[] lineTmp1 = new float[wc];
		float[] lineTmp2 = new float[wc];
		float[] lineTmp3 = new float[wc];
		float[] lineTmp4 = new float[wc];

		System.arraycopy(in, pos, lineIn, 0, wc);

		// First line.
		DilateLeft(lineIn, channel, wc1, lineTmp1);
		DilateRight(lineTmp1, channel, wc1, lineTmp4);

		++i;
		pos = wc;
		System.arraycopy(in, pos, lineIn, 0, wc);

		DilateRight(lineIn, channel, wc1, lineTmp2);
		ArrayMM.Maximum(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

		// Process the remaining lines, alternating the shift direction.
		++i;
		pos = wc << 1;
		while (i < height)
		{
			System.arraycopy(in, pos, lineIn, 0, wc);

			if (Maths.ModuloDyadic(i, 2) == 0)
			{
				DilateLeft(lineIn, channel, wc1, lineTmp3);
				DilateLeft(lineTmp2, channel, wc1, lineTmp4);
			} else
			{
				DilateRight(lineIn, channel, wc1, lineTmp3);
				DilateRight(lineTmp2, channel, wc1, lineTmp4);
			}

			ArrayMM.Maximum(lineTmp1, lineTmp3, lineOut);
			ArrayMM.Maximum(lineTmp4, 0, lineOut, 0, out, pos - wc, wc);

			float[] lineTmp = lineTmp1;
			lineTmp1 = lineTmp2;
			lineTmp2 = lineTmp3;
			lineTmp3 = lineTmp;

			++i;
			pos += wc;
		}

		if (Maths.ModuloDyadic(i, 2) == 0)
			DilateLeft(lineTmp2, channel, wc1, lineTmp4);
		else
			DilateRight(lineTmp2, channel, wc1, lineTmp4);

		// The last float row joins only the row above it.
		ArrayMM.Maximum(lineTmp4, 0, lineTmp1, 0, out, pos - wc, wc);

		lineTmp4 = null;
		lineTmp3 = null;
		lineTmp2 = null;
		lineTmp1 = null;
		lineOut = null;
		lineIn = null;
	}

	/**
	 * Same multi-pass scheme, applied to double samples.
	 */
	private void Filter(double[] in, int width, int height, int channel, int sewidth, double[] out)
	{
		double tmp[] = allocator.newDoubleArray(in.length);
		System.arraycopy(in, 0, tmp, 0, tmp.length);

		for (int i = 0; i < sewidth - 1; ++i)
		{
			Filter(tmp, width, height, channel, out);
			System.arraycopy(out, 0, tmp, 0, tmp.length);
		}

		Filter(tmp, width, height, channel, out);
		tmp = allocator.Release(tmp);
	}

	/**
	 * Same single pass, with the signed double Maximum.
	 */
	private void Filter(double[] in, int width, int height, int channel, double[] out)
	{
		int i = 0;
		int pos = 0;
		int wc = width * channel;
		int wc1 = wc - channel;

		double[] lineIn = new double[wc];
		double[] lineOut = new double[wc];
		double[] lineTmp1 = new double[wc];
		double[] lineTmp2 = new double[wc];
		double[] lineTmp3 = new double[wc];
		double[] lineTmp4 = new double[wc];

		System.arraycopy(in, pos, lineIn, 0, wc);

		// First line.
		DilateLeft(lineIn, channel, wc1, lineTmp1);
		DilateRight(lineTmp1, channel, wc1, lineTmp4);

		++i;
		pos = wc;
		System.arraycopy(in, pos, lineIn, 0, wc);

		DilateRight(lineIn, channel, wc1, lineTmp2);
		ArrayMM.Maximum(lineTmp4, 0, lineTmp2, 0, out, 0, wc);

		// Process the remaining lines, alternating the shift direction.
		++i;
		pos = wc << 1;
		while (i < height)
		{
			System.arraycopy(in, pos, lineIn, 0, wc);

			if (Maths.ModuloDyadic(i, 2) == 0)
			{
				DilateLeft(lineIn, channel, wc1, lineTmp3);
				DilateLeft(lineTmp2, channel, wc1, lineTmp4);
			} else
			{
				DilateRight(lineIn, channel, wc1, lineTmp3);
				DilateRight(lineTmp2, channel, wc1, lineTmp4);
			}

			ArrayMM.Maximum(lineTmp1, lineTmp3, lineOut);
			ArrayMM.Maximum(lineTmp4, 0, lineOut, 0, out, pos - wc, wc);

			double[] lineTmp = lineTmp1;
			lineTmp1 = lineTmp2;
			lineTmp2 = lineTmp3;
			lineTmp3 = lineTmp;

			++i;
			pos += wc;
		}

		if (Maths.ModuloDyadic(i, 2) == 0)
			DilateLeft(lineTmp2, channel, wc1, lineTmp4);
		else
			DilateRight(lineTmp2, channel, wc1, lineTmp4);

		// The last double row joins only row height-2, which is held in lineTmp1.
		ArrayMM.Maximum(lineTmp4, 0, lineTmp1, 0, out, pos - wc, wc);

		lineTmp4 = null;
		lineTmp3 = null;
		lineTmp2 = null;
		lineTmp1 = null;
		lineOut = null;
		lineIn = null;
	}
}
