/*
 * Checks the 2D interpolations on a linear ramp, where exact results are known because each method
 * reproduces a linear function, then the unsigned reading and clamping of byte and short data,
 * trilinear, nearest and spline lookups in a 2×2×2 volume, and the rejection of a Lanczos order of
 * 0. SetCubicCR and SetLanczosOrder change settings that the later Bicubic and Lanczos calls use,
 * so they come first in each test.
 */
package mathematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InterpolationsTest
{
	// 4x4 ramp: value = 10 x + 20 y.
	private static double[] Ramp()
	{
		// Samples are stored row by row, so (x, y) is at y·4 + x.
		double[] a = new double[16];
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				a[y * 4 + x] = 10 * x + 20 * y;
		return a;
	}

	@Test
	void interpolations2DKeepTheSamplesAndFollowARamp()
	{
		double[] ramp = Ramp();
		// On the ramp, (1.5, 0.5) gives 10·1.5 + 20·0.5 = 25.
		assertEquals(25, Interpolations.Bilinear(1.5, 0.5, ramp, 4, 4), 1e-9);
		assertEquals(25, Interpolations.BilinearPlus(1.5, 0.5, ramp, 4, 4), 1e-9);
		Interpolations.SetCubicCR();
		// (1.5, 1.5) gives 15 + 30 = 45.
		assertEquals(45, Interpolations.Bicubic(1.5, 1.5, ramp, 4, 4), 1e-9);
		assertEquals(45, Interpolations.Spline(1.5, 1.5, ramp, 4, 4), 1e-9);
		Interpolations.SetLanczosOrder(2);
		// At the sample (1, 2) itself the result is the stored 10 + 40 = 50.
		assertEquals(50, Interpolations.Lanczos(1, 2, ramp, 4, 4), 1e-9);
		// Out of the image by more than half a pixel.
		assertEquals(0, Interpolations.Bilinear(-0.6, 1, ramp, 4, 4));
	}

	@Test
	void integerTypesAreReadUnsignedAndClamped()
	{
		byte[] a = { (byte) 200, (byte) 255, (byte) 200, (byte) 255 };
		// The four values average 227.5, which comes out as 228; the mask reads the byte as
		// unsigned.
		assertEquals(228, Interpolations.Bilinear(0.5, 0.5, a, 2, 2) & 0xff);
		// The smooth cubic overshoots nothing, the Catmull-Rom one overshoots at a step: clamped to 255.
		byte[] step = { 0, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255, (byte) 255 };
		Interpolations.SetCubicCR();
		// The step runs from 0 to 255 between x = 1 and x = 2, so the Catmull-Rom value near x =
		// 2.4 rises above 255 and is clamped.
		assertEquals(255, Interpolations.Bicubic(2.4, 0, step, 4, 2) & 0xff);
		short[] s = { (short) 60000, (short) 60000 };
		// 60000 does not fit a signed short, so it must be read unsigned to come back as 60000.
		assertEquals(60000, Interpolations.Bilinear(0.5, 0, s, 2, 1) & 0xffff);
	}

	@Test
	void trilinearDispatchOnAVolume()
	{
		// 2x2x2 volume: value = x + 2 y + 4 z.
		float[] v = new float[8];
		// Storing the index makes each value equal to x + 2y + 4z.
		for (int i = 0; i < 8; i++)
			v[i] = i;
		// At the centre of the volume: 0.5 + 2·0.5 + 4·0.5 = 3.5.
		assertEquals(3.5f, Interpolations.Dispatch(0.5, 0.5, 0.5, Interpolations.Methods3D.Trilinear, v, 2, 2, 2, 4), 1e-6);
		// 0.6 rounds to 1 on every axis, so the nearest value is that of index 7.
		assertEquals(7f, Interpolations.Dispatch(0.6, 0.6, 0.6, Interpolations.Methods3D.Nearest, v, 2, 2, 2, 4));
		double[] d = new double[8];
		for (int i = 0; i < 8; i++)
			d[i] = i;
		// At (0.5, 0.5, 0) the value is 0.5 + 2·0.5 = 1.5.
		assertEquals(1.5, Interpolations.Spline3D(0.5, 0.5, 0, d, 2, 2, 2, 4), 1e-9);
	}

	@Test
	void lanczosOrderMustBePositive()
	{
		assertThrows(IllegalArgumentException.class, () -> Interpolations.SetLanczosOrder(0));
	}
}
