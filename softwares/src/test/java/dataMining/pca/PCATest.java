/*
 * Runs PCA on a table with one dominant axis and on a perfectly correlated pair, and checks the
 * eigenvalues, eigenvectors and projection. It also runs PCA on the pixels of a horizontal bar in
 * an image.
 */
package dataMining.pca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class PCATest
{
	@Test
	void principalAxesOfATable()
	{
		// y is about 2 x: one main axis, along (1, 2).
		FichierTabule file = new FichierTabule(10, new int[] { FichierTabule.DOUBLE, FichierTabule.DOUBLE }, "t");
		for (int r = 0; r < 10; r++)
		{
			file.setValue(r, 0, (double) r);
			// y alternates 0.1 above and below 2r, so the spread across the line is small.
			file.setValue(r, 1, 2.0 * r + (r % 2 == 0 ? 0.1 : -0.1));
		}
		PCA pca = new PCA();
		// Projecting before Compute is refused.
		assertThrows(UnsupportedOperationException.class, () -> pca.ComputeNewCoordinates(file));
		pca.Compute(file, false);
		double[] values = pca.getEigenValues();
		assertTrue(values[0] > 1000 * values[1]);
		// One axis alone reaches 99 percent.
		assertEquals(1, pca.getNbColumn(0.99));
		// The first eigenvector's components are in the slope's ratio of 2, whatever its sign.
		assertEquals(2, Math.abs(pca.getEigenVectors()[0].get(1) / pca.getEigenVectors()[0].get(0)), 0.01);
		FichierTabule projected = pca.ComputeNewCoordinates(file);
		// Row 3 lies 0.1 off the line, so its coordinate on the second axis is near 0.
		assertEquals(0, projected.getValueDouble(3, 1), 0.1);
	}

	@Test
	void principalAxesOnCorrelations()
	{
		// y = 100 x + 1000: on the correlations both reduced variables weigh the same, axis (1, 1).
		FichierTabule file = new FichierTabule(5, new int[] { FichierTabule.DOUBLE, FichierTabule.DOUBLE }, "t");
		file.setColumn(0, new double[] { 1, 2, 3, 4, 5 });
		file.setColumn(1, new double[] { 1100, 1200, 1300, 1400, 1500 });
		PCA pca = new PCA();
		pca.Compute(file, true);
		assertEquals(1, Math.abs(pca.getEigenVectors()[0].get(1) / pca.getEigenVectors()[0].get(0)), 1e-9);
		// Perfect correlation leaves no variance for the second axis.
		assertEquals(0, pca.getEigenValues()[1], 1e-9);
	}

	@Test
	void mainAxisOfAnObjectInAnImage()
	{
		// A horizontal bar.
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		// The bar is 16 pixels wide and 3 high, so its main axis is horizontal.
		for (int y = 8; y < 11; y++)
			for (int x = 2; x < 18; x++)
				image.getRaster().setSample(x, y, 0, 255);
		PCA pca = new PCA();
		pca.Compute(image);
		// The first eigenvector is (±1, 0).
		assertEquals(1, Math.abs(pca.getEigenVectors()[0].get(0)), 1e-9);
		assertEquals(0, pca.getEigenVectors()[0].get(1), 1e-9);
		assertTrue(pca.getEigenValues()[0] > pca.getEigenValues()[1]);
	}
}
