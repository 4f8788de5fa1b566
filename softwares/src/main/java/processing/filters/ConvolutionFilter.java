package processing.filters;

import dv.DV;
import dv.DvNew;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import mathematics.fourier.FFT;
import mathematics.fourier.FastFourierTransform;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Convolution by a fixed mask: the weights (Wd) of a structuring element, 2D or 3D.<BR>
 * result(p) = sum over the points c of the element of Wd(c) * source(p - c).<BR><BR>
 *
 * Without FFT the convolution is computed directly, the borders mirrored; pixels equal to the forbidden
 * value (when it is not negative) are skipped, the weights of the others renormalised, and they keep
 * their value. With an FFT, the product of the spectra is used (gray-level images only), with the border
 * handling of the FFT implementation; a forbidden value forces the direct computation.<BR><BR>
 *
 * Parameters: (StructuringElement or StructuringElement3D, FastFourierTransform or null, int forbidden
 * value) or (double[][] mask, FastFourierTransform or null).
 */
public class ConvolutionFilter implements SignalFilter
{
	private StructuringElement se = null;
	private StructuringElement3D se3 = null;
	private FastFourierTransform fft = null;
	private int ForbiddenValue = -1;

	public ConvolutionFilter()
	{
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		if (se == null) throw new IllegalStateException("No structuring element defined.");
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");

		// A forbidden value always leads to the direct loop, since the product of the spectra
		// cannot skip pixels.
		if (fft != null && ForbiddenValue < 0)
		{
			FFT processor = new FFT(fft);
			Object src = fft.CreateObject(source);
			Object mask = fft.CreateObject(source);
			Object product = fft.CreateObject(source);
			fft.Transform(se, mask);
			processor.Compute2D(mask, FFT.DIRECT, nbCPU);
			processor.Compute(source, src, nbCPU);
			fft.Multiply2D(src, mask, product);
			processor.Compute(product, result, nbCPU);
			return;
		}

		int width = source.getWidth(), height = source.getHeight();
		WritableRaster wr = source.getRaster(), wrr = result.getRaster();
		boolean integer = wr.getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT && wr.getDataBuffer().getDataType() != DataBuffer.TYPE_DOUBLE;
		for (int b = 0; b < wr.getNumBands(); b++)
		{
			double[] data = wr.getSamples(0, 0, width, height, b, (double[])null);
			double[] res = new double[data.length];
			Convolve(data, res, width, height, 1, se.getSE(), nbCPU);
			// This is the largest value the band holds, e.g. 255 for 8 bits, and rounded results
			// are clamped to [0, max]. Float and double samples are written unrounded and
			// unclamped.
			double max = (1L << wr.getSampleModel().getSampleSize(b)) - 1;
			if (integer)
				for (int i = 0; i < res.length; i++)
					res[i] = Math.min(max, Math.max(0, (int)(res[i] + 0.5)));
			wrr.setSamples(0, 0, width, height, b, res);
		}
	}

	@Override
	public DV Filter(DV source, int nbCPU)
	{
		DV result = DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * Uses the 3D element, or the 2D one in each plane when no 3D element is defined.
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		if (se3 == null && se == null) throw new IllegalStateException("No structuring element defined.");

		// Only a 3D element uses the FFT here; a 2D element on a DV is always convolved directly.
		if (fft != null && ForbiddenValue < 0 && se3 != null)
		{
			FFT processor = new FFT(fft);
			Object src = fft.CreateObject(source);
			Object mask = fft.CreateObject(source);
			Object product = fft.CreateObject(source);
			fft.Transform(se3, mask);
			processor.Compute3D(mask, FFT.DIRECT, nbCPU);
			processor.Compute(source, src, nbCPU);
			fft.Multiply3D(src, mask, product);
			processor.Compute(product, result, nbCPU);
			return;
		}

		CoordinatesWeighted[] coords = se3 != null ? se3.getSE() : se.getSE();
		int length = source.SizeX * source.SizeY * source.SizeZ;
		for (int c = 0; c < source.Channel; c++)
		{
			double[] data = new double[length], res = new double[length];
			boolean real = source.Type == DV.TYPE_FLOAT_GRAY || source.Type == DV.TYPE_DOUBLE_GRAY;
			for (int i = 0; i < length; i++)
				data[i] = real ? source.getVoxelReal(c, i) : source.getVoxel(c, i);
			Convolve(data, res, source.SizeX, source.SizeY, source.SizeZ, coords, nbCPU);
			switch (result.Type)
			{
				case DV.TYPE_BYTE_GRAY:
				{
					byte[] out = result.getDataBufferByte(c);
					for (int i = 0; i < length; i++) out[i] = (byte)Math.min(255, Math.max(0, (int)(res[i] + 0.5)));
					break;
				}
				case DV.TYPE_SHORT_GRAY:
				{
					short[] out = result.getDataBufferShort(c);
					// Values above 32767 become negative shorts with the same 16 bits, which read
					// back as the unsigned value.
					for (int i = 0; i < length; i++) out[i] = (short)Math.min(65535, Math.max(0, (int)(res[i] + 0.5)));
					break;
				}
				case DV.TYPE_INT_GRAY:
				{
					int[] out = result.getDataBufferInt(c);
					// Int results are rounded but not clamped.
					for (int i = 0; i < length; i++) out[i] = (int)Math.round(res[i]);
					break;
				}
				case DV.TYPE_FLOAT_GRAY:
				{
					float[] out = result.getDataBufferFloat(c);
					for (int i = 0; i < length; i++) out[i] = (float)res[i];
					break;
				}
				case DV.TYPE_DOUBLE_GRAY:
					System.arraycopy(res, 0, result.getDataBufferDouble(c), 0, length);
					break;
				default:
					throw new IllegalArgumentException("DV type not supported.");
			}
		}
	}

	/**
	 * Arrays indexed [y][x].
	 */
	public void Filter(double[][] source, double[][] result, int nbCPU)
	{
		if (se == null) throw new IllegalStateException("No structuring element defined.");
		// Every row is taken to be source[0].length long; an empty array throws here.
		int width = source[0].length, height = source.length;

		if (fft != null && ForbiddenValue < 0)
		{
			FFT processor = new FFT(fft);
			Object src = fft.CreateObject(source);
			Object mask = fft.CreateObject(source);
			Object product = fft.CreateObject(source);
			fft.Transform(se, mask);
			processor.Compute2D(mask, FFT.DIRECT, nbCPU);
			fft.Transform(source, src);
			processor.Compute2D(src, FFT.DIRECT, nbCPU);
			fft.Multiply2D(src, mask, product);
			processor.Compute2D(product, FFT.INVERSE, nbCPU);
			if (fft.ShiftRequired()) fft.Shift(product);
			fft.Transform(product, result);
			return;
		}

		double[] data = new double[width * height], res = new double[width * height];
		for (int y = 0; y < height; y++)
			System.arraycopy(source[y], 0, data, y * width, width);
		Convolve(data, res, width, height, 1, se.getSE(), nbCPU);
		for (int y = 0; y < height; y++)
			System.arraycopy(res, y * width, result[y], 0, width);
	}

	/**
	 * Direct convolution of a sizex x sizey x sizez volume (x fastest), the borders mirrored. The rows
	 * are shared between nbCPU threads.
	 */
	private void Convolve(double[] data, double[] res, int sizex, int sizey, int sizez, CoordinatesWeighted[] coords, int nbCPU)
	{
		if (nbCPU < 1) throw new IllegalArgumentException("nbCPU < 1.");
		final int rows = sizey * sizez, fv = ForbiddenValue, n = coords.length;
		// Weights, and the margin along x out of which no mirror is needed.
		final double[] w = new double[n];
		int mx = 0;
		double total = 0;
		for (int i = 0; i < n; i++)
		{
			w[i] = coords[i].Wd;
			total += coords[i].Wd;
			mx = Math.max(mx, Math.abs(coords[i].X));
		}
		final int ox = mx;
		final double sumw = total;
		// There is at least one thread, and never more threads than rows.
		Thread[] threads = new Thread[Math.max(1, Math.min(nbCPU, rows))];
		for (int t = 0; t < threads.length; t++)
		{
			final int first = t, step = threads.length;
			threads[t] = new Thread(() ->
			{
				// Rows are dealt in turn: thread t takes rows t, t + step, t + 2 * step, and so
				// on.
				for (int row = first; row < rows; row += step)
				{
					// Row r is the line (y, z) with r = y + z * sizey. Example: sizey 4, row 9
					// gives y 1, z 2.
					int y = row % sizey, z = row / sizey, start = row * sizex;
					if (fv < 0)
					{
						// One point after the other along the row; only x needs a mirror in the row.
						for (int i = 0; i < n; i++)
						{
							final double wi = w[i];
							final int X = coords[i].X, source = (Mirror(y - coords[i].Y, sizey) + Mirror(z - coords[i].Z, sizez) * sizey) * sizex;
							// For ox <= x < sizex - ox, x - X stays in [0, sizex), so no mirror is
							// needed. Example: sizex 10, ox 2: x runs 2..7 and x - X covers at
							// most 0..9.
							for (int x = ox, pos = start + ox, pi = source + ox - X; x < sizex - ox; x++, pos++, pi++)
								res[pos] += wi * data[pi];
							// The two border loops start at 0 and at max(ox, sizex - ox), so they
							// never overlap, even on a row narrower than 2 * ox. Example: sizex 3,
							// ox 2 gives x 0..1, then x 2, and the interior loop is empty.
							for (int x = 0; x < Math.min(ox, sizex); x++)
								res[start + x] += wi * data[source + Mirror(x - X, sizex)];
							for (int x = Math.max(ox, sizex - ox); x < sizex; x++)
								res[start + x] += wi * data[source + Mirror(x - X, sizex)];
						}
						continue;
					}
					for (int x = 0, pos = start; x < sizex; x++, pos++)
					{
						// A forbidden pixel is written back with its own value and is not
						// convolved.
						if (data[pos] == fv)
						{
							res[pos] = fv;
							continue;
						}
						double val = 0, sum = 0;
						for (int i = 0; i < n; i++)
						{
							double v = data[Mirror(x - coords[i].X, sizex) + (Mirror(y - coords[i].Y, sizey) + Mirror(z - coords[i].Z, sizez) * sizey) * sizex];
							if (v == fv) continue;
							val += w[i] * v;
							sum += w[i];
						}
						// The weights left are renormalised to their full sum.
						if (sum != 0) val *= sumw / sum;
						res[pos] = val;
					}
				}
			});
			threads[t].start();
		}
		try
		{
			for (Thread t : threads) t.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Convolution interrupted.", e);
		}
	}

	/**
	 * Mirror index of i in [0, n): -1 gives 1 and n gives n-2.
	 */
	private static int Mirror(int i, int n)
	{
		// A single sample mirrors to itself. Without this test, 2n-2-i with n 1 flips between -i
		// and i forever.
		if (n == 1) return 0;
		// This repeats for offsets longer than the axis. Example: n 3, i 5 gives -1, then 1.
		while (i < 0 || n <= i)
			i = i < 0 ? -i : 2 * n - 2 - i;
		return i;
	}

	public StructuringElement getStructuringElement()
	{
		return se;
	}

	public void setStructuringElement(StructuringElement se)
	{
		this.se = se;
	}

	public StructuringElement3D getStructuringElement3D()
	{
		return se3;
	}

	public void setStructuringElement3D(StructuringElement3D se)
	{
		this.se3 = se;
	}

	/**
	 * (StructuringElement or StructuringElement3D, FastFourierTransform or null, int forbidden value),
	 * or (double[][] mask, FastFourierTransform or null). The element given replaces both the 2D and
	 * the 3D ones.
	 */
	@Override
	public void Parameters(Object... parameters)
	{
		switch (parameters.length)
		{
			case 2:
				se = new StructuringElement((double[][])parameters[0]);
				se3 = null;
				// A plain mask clears the forbidden value, so the FFT given can be used.
				ForbiddenValue = -1;
				break;
			case 3:
				// A 3D element leaves se null, so the BufferedImage and double[][] filters then
				// throw.
				se = parameters[0] instanceof StructuringElement ? (StructuringElement)parameters[0] : null;
				se3 = parameters[0] instanceof StructuringElement3D ? (StructuringElement3D)parameters[0] : null;
				// The forbidden value must be an Integer; null throws on unboxing.
				ForbiddenValue = (Integer)parameters[2];
				break;
			default:
				throw new IllegalArgumentException("2 or 3 parameters required.");
		}
		fft = (FastFourierTransform)parameters[1];
	}

	/**
	 * [structuring element (2D, else 3D), FastFourierTransform or null, forbidden value].
	 */
	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<>(3);
		params.add(se != null ? se : se3);
		params.add(fft);
		params.add(ForbiddenValue);
		return params;
	}

	@Override
	public int BorderEffectSizeX()
	{
		// This is half the element size, e.g. 2 for a size of 5.
		if (se != null) return se.getSizeX() >> 1;
		if (se3 != null) return se3.getSizeX() >> 1;
		throw new IllegalStateException("No structuring element defined.");
	}

	@Override
	public int BorderEffectSizeY()
	{
		if (se != null) return se.getSizeY() >> 1;
		if (se3 != null) return se3.getSizeY() >> 1;
		throw new IllegalStateException("No structuring element defined.");
	}

	@Override
	public int BorderEffectSizeZ()
	{
		if (se3 != null) return se3.getSizeZ() >> 1;
		// A 2D element has no extent along z.
		if (se != null) return 0;
		throw new IllegalStateException("No structuring element defined.");
	}

	/**
	 * Shares the structuring elements, with its own FFT.
	 */
	@Override
	public SignalFilter Clone()
	{
		ConvolutionFilter clone = new ConvolutionFilter();
		clone.se = se;
		clone.se3 = se3;
		// The elements are shared, not copied; only the FFT is cloned.
		clone.fft = fft == null ? null : fft.Clone();
		clone.ForbiddenValue = ForbiddenValue;
		return clone;
	}

	@Override
	public void Kill()
	{
		se = null;
		se3 = null;
		fft = null;
	}
}
