/*
 * Checks that the one-dimensional fitter still fits exact Gaussian samples after a rejected call,
 * and that the two-dimensional fitter returns the parameters a generated spot was built from.
 */
package mathematics.fitting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import mathematics.functions.GaussianGenerator;

import org.junit.jupiter.api.Test;

class FittingTest
{
	@Test
	void gaussian1DFit()
	{
		double[] data = new double[30];
		// The peak lies between samples 12 and 13, each about 49.31, so no sample reaches the
		// expected height of 50.
		for (int x = 0; x < data.length; x++)
			data[x] = 50 * Math.exp(-(x - 12.5) * (x - 12.5) / (2 * 3 * 3));
		Gaussian1DFitter fitter = new Gaussian1DFitter();
		// A failed fit leaves none of its points for the next one.
		assertThrows(RuntimeException.class, () -> fitter.Compute(new double[] { 1, 2 }));
		fitter.Compute(data);
		assertEquals(12.5, fitter.Mean(), 1e-6);
		assertEquals(3, fitter.Sigma(), 1e-6);
		assertEquals(50, fitter.Normalization(), 1e-6);
		assertEquals(0, fitter.Error(), 1e-9);
	}

	@Test
	void gaussian2DFit() throws Exception
	{
		double[] spot = GaussianGenerator.Generate2D(9.3, 6.7, 20000, 2, 100, 20, 16);
		Gaussian2DFitter fitter = new Gaussian2DFitter();
		fitter.Compute(spot, 20, 16);
		assertEquals(9.3, fitter.CenterX(), 1e-3);
		assertEquals(6.7, fitter.CenterY(), 1e-3);
		assertEquals(2, fitter.Sigma(), 1e-3);
		assertEquals(20000, fitter.Signal(), 1);
		assertEquals(100, fitter.Background(), 0.1);
		// 20 x 15 is 300, while the spot holds 20 x 16 = 320 values.
		assertThrows(IllegalArgumentException.class, () -> fitter.Compute(spot, 20, 15));
	}
}
