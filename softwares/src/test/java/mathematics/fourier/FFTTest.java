package mathematics.fourier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dv.DV;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class FFTTest
{
	private static final FastFourierTransform[] IMPLEMENTATIONS = { new Butterfly(), new JTransformsComplex(), new JTransformsReal(false, true) };

	@Test
	void forwardThenInverseGivesTheImageBackShiftedByHalf()
	{
		// The inverse is shifted by half the size, as the filters centre their kernels in the buffer.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				image.getRaster().setSample(x, y, 0, (x * 37 + y * 11) % 200);
		for (FastFourierTransform implementation : IMPLEMENTATIONS)
		{
			FFT fft = new FFT(implementation);
			Object spectrum = fft.Compute(image, 1);
			BufferedImage back = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
			fft.Compute(spectrum, back, 1);
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++)
					assertEquals(image.getRaster().getSample((x + 4) % 8, (y + 4) % 8, 0), back.getRaster().getSample(x, y, 0), implementation.getClass().getSimpleName());
		}
	}

	@Test
	void productOfSpectraIsTheCircularConvolution()
	{
		// Convolution of a single point by a kernel centred in the buffer: the kernel, moved to the point.
		double[][] point = new double[8][8], kernel = new double[8][8], result = new double[8][8];
		// The kernel sits at the buffer centre [4][4], with a second tap at [4][5]. The
		// convolution moves it to [2][3], giving 2 there and 1 at [2][4].
		point[2][3] = 1;
		kernel[4][4] = 2;
		kernel[4][5] = 1;
		for (FastFourierTransform implementation : IMPLEMENTATIONS)
		{
			FFT fft = new FFT(implementation);
			Object a = implementation.Transform(point), b = implementation.Transform(kernel), product = implementation.CreateObject(point);
			fft.Compute2D(a, FFT.DIRECT, 1);
			fft.Compute2D(b, FFT.DIRECT, 1);
			implementation.Multiply2D(a, b, product);
			fft.Compute2D(product, FFT.INVERSE, 1);
			// Only some implementations need this shift to put the result in the centred-kernel
			// frame.
			if (implementation.ShiftRequired())
				implementation.Shift(product);
			implementation.Transform(product, result);
			String name = implementation.getClass().getSimpleName();
			assertEquals(2, result[2][3], 1e-9, name);
			assertEquals(1, result[2][4], 1e-9, name);
			assertEquals(0, result[3][3], 1e-9, name);
		}
	}

	@Test
	void paddedCopyIsReadBackFromWhereItWasWritten()
	{
		// A 5 x 5 array padded to 8 x 8: odd padding, so rounding the offset differently on the way in and out moves it.
		double[][] image = new double[5][5], back = new double[5][5];
		image[2][2] = 1;
		for (FastFourierTransform implementation : new FastFourierTransform[] { new Butterfly(), new JTransformsComplex() })
		{
			implementation.Transform(implementation.Transform(image), back);
			assertEquals(1, back[2][2], 1e-9, implementation.getClass().getSimpleName());
		}
	}

	@Test
	void engineReusedOnOtherSizesRebuildsItsPlans()
	{
		// An 8 x 8 image, then a 4 x 4 x 2 volume, then a 4 x 4 image through the same engine.
		for (FastFourierTransform implementation : new FastFourierTransform[] { new JTransformsComplex(), new JTransformsReal(false, true) })
		{
			FFT fft = new FFT(implementation);
			fft.Compute(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), 1);
			fft.Compute(new DV(4, 4, 2, 1, 8), 1);
			BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), back = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
			image.getRaster().setSample(1, 0, 0, 100);
			fft.Compute(fft.Compute(image, 1), back, 1);
			// On 4 x 4 the shift is 2, so pixel (1, 0) comes back at (3, 2); plans left over from
			// the 8 x 8 or volume sizes would put it elsewhere.
			assertEquals(100, back.getRaster().getSample(3, 2, 0), implementation.getClass().getSimpleName());
		}
	}

	@Test
	void unknownDirectionIsRejected()
	{
		FFT fft = new FFT(new JTransformsComplex());
		Object buffer = fft.fft.Transform(new double[4][4]);
		// 0 matches neither FFT.DIRECT nor FFT.INVERSE, so it must throw rather than pick one of
		// them.
		assertThrows(IllegalArgumentException.class, () -> fft.Compute2D(buffer, 0, 1));
	}
}
