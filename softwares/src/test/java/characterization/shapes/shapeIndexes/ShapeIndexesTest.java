/*
 * Checks shape indexes on a digital disk, where the symmetry, elongation and convexity ratios come
 * out as 1, and on a horizontal bar. It also checks the smallest enclosing disk that Measures2D
 * finds for a one-pixel line.
 */
package characterization.shapes.shapeIndexes;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import measures.Measures2D;

class ShapeIndexesTest
{
	static BufferedImage Disk()
	{
		BufferedImage image = new BufferedImage(21, 21, BufferedImage.TYPE_BYTE_GRAY);
		// The disk has radius 7 and is centred at (10,10), so it stays clear of the edges of the
		// 21x21 image.
		for (int y = 0; y < 21; y++) for (int x = 0; x < 21; x++) if ((x-10)*(x-10) + (y-10)*(y-10) <= 49) image.getRaster().setSample(x, y, 0, 255);
		return image;
	}

	@Test
	void shapeIndexesOfADiskAndOfABar()
	{
		ShapeIndexesComputer computer = new ShapeIndexesComputer();
		// Without this exclusion Compute throws UnsupportedOperationException on a 2D image, as
		// the last assertion of this test shows.
		computer.Exclude_3DOnly_ShapeIndexes();
		computer.Compute(Disk(), null, -1, 1);
		List<String> names = Arrays.asList(computer.FeaturesNames());
		double[] f = computer.Features();
		assertEquals(1, f[names.indexOf("BesicovitchSymmetry")], 1e-12);
		assertEquals(1, f[names.indexOf("MainAxisLengthning")], 1e-12);
		assertEquals(1, f[names.indexOf("ConvexityPerimeter")], 1e-12);
		// Largest inscribed and smallest enclosing disks of a disk have about the same radius.
		assertEquals(1, f[names.indexOf("RadiusLengthning")], 0.05);
		assertEquals(1, f[names.indexOf("Deficit")], 1e-3);
		assertEquals(1, f[names.indexOf("Irregularity")], 0.05);
		// Feature(i) follows the order of FeaturesNames() when indexes are excluded.
		assertEquals(f[names.indexOf("TiTiNcce")], computer.Feature(names.indexOf("TiTiNcce")));

		BufferedImage bar = new BufferedImage(21, 21, BufferedImage.TYPE_BYTE_GRAY);
		// The bar spans x 2..18 and y 8..12, so the distances between pixel centres are 16 along x
		// and 4 along y.
		for (int y = 8; y <= 12; y++) for (int x = 2; x <= 18; x++) bar.getRaster().setSample(x, y, 0, 255);
		computer.Compute(bar, null, -1, 1);
		f = computer.Features();
		// Main axes between pixel centres: 4 / 16.
		assertEquals(0.25, f[names.indexOf("MainAxisLengthning")], 1e-12);
		assertEquals(1, f[names.indexOf("ConvexitySurface")], 1e-12);
		// 3D indexes are refused on a 2D object.
		assertThrows(UnsupportedOperationException.class, () -> new ShapeIndexesComputer().Compute(bar, null, -1, 1));
	}

	@Test
	void smallestEnclosingDisk()
	{
		BufferedImage bar = new BufferedImage(12, 5, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 1; x <= 9; x++) bar.getRaster().setSample(x, 2, 0, 255);
		Measures2D m = new Measures2D(bar);
		// The line runs from x=1 to x=9 at y=2, so the disk has radius (9-1)/2 = 4 and centre
		// (5,2).
		m.DiskMin();
		assertEquals(4, m.DiskMin.getRadius(), 1e-9);
		assertEquals(5, m.DiskMin.getCenter().getX(), 1e-9);
		assertEquals(2, m.DiskMin.getCenter().getY(), 1e-9);
	}
}
