package characterization.shapes;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import characterization.shapes.fourier.EllipticFourierDescriptors;
import characterization.shapes.fourier.FourierDescriptors;
import characterization.shapes.moments.Centralized;
import characterization.shapes.moments.Hu;
import characterization.shapes.moments.Laguerre;
import characterization.shapes.moments.Legendre;
import characterization.shapes.moments.Zernike;

import mathematics.metrics.Euclidian;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.PointI;
import mathematics.primitives.pointsTiTi.PointIntND;

class ShapeDescriptorsTest
{
	/** Binary image of the rectangle [x0..x1]x[y0..y1]. */
	static BufferedImage Rect(int width, int height, int x0, int y0, int x1, int y1)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) image.getRaster().setSample(x, y, 0, 1);
		return image;
	}

	/** An L shaped object and the same object turned by 90 degrees. */
	static BufferedImage L(boolean turned)
	{
		BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_BINARY);
		for (int i = 2; i <= 9; i++) for (int j = 0; j < 3; j++)
		{
			int x = j + 2, y = i, xx = (i < 5 ? j + 5 : -1);
			if (!turned) { image.getRaster().setSample(x, y, 0, 1); if (xx >= 0) image.getRaster().setSample(xx, 9 - j, 0, 1); }
			else { image.getRaster().setSample(11 - y, x, 0, 1); if (xx >= 0) image.getRaster().setSample(11 - (9 - j), xx, 0, 1); }
		}
		return image;
	}

	@Test
	void huMomentsOfASquareAndRotationInvariance()
	{
		Hu hu = new Hu();
		// 5x5 square: eta20 = eta02 = (n^2-1)/(12 n^2).
		hu.Compute(Rect(9, 9, 2, 2, 6, 6));
		assertEquals(2 * 24 / 300., hu.getIx(1), 1e-12);
		assertEquals(0, hu.getIx(2), 1e-12);
		Hu turned = new Hu();
		hu.Compute(L(false));
		turned.Compute(L(true));
		for (int i = 1; i <= 7; i++) assertEquals(hu.getIx(i), turned.getIx(i), 1e-12, "I" + i);
		assertThrows(IllegalArgumentException.class, () -> new Hu().Compute(new BufferedImage(3, 3, BufferedImage.TYPE_BYTE_GRAY)));
	}

	@Test
	void huInvariantsOfOddOrdersAreNormalisedWithRealExponents()
	{
		// Reference computed with numpy: eta_pq = mu_pq / mu00^((p+q)/2+1), (p+q)/2 not truncated.
		Hu hu = new Hu();
		hu.Compute(L(false));
		assertEquals(0.0023522112038189455, hu.getIx(3), 1e-12);
		assertEquals(0.00020731690010028004, hu.getIx(4), 1e-12);
	}

	@Test
	void orthogonalMomentsAndCentralMoments()
	{
		Centralized c = new Centralized();
		c.Compute(Rect(9, 9, 1, 2, 6, 4), 2);
		assertEquals(18, c.getMu()[0][0], 1e-12);
		assertEquals(0, c.getMu()[1][0], 1e-12);
		assertEquals(0, c.getMu()[0][1], 1e-12);
		// Scale-normalised: nu20 = mu20 / mu00^2.
		assertEquals(52.5 / 324, c.getNu()[2][0], 1e-12);
		// Zernike magnitudes do not change when the object turns by 90 degrees.
		Zernike z = new Zernike(), zt = new Zernike();
		z.Compute(L(false), 4);
		zt.Compute(L(true), 4);
		assertArrayEquals(z.getZernikeMoment(), zt.getZernikeMoment(), 1e-6);
		Legendre legendre = new Legendre();
		legendre.Compute(Rect(9, 9, 2, 2, 6, 6), 2);
		assertFalse(Double.isNaN(legendre.getLegendreMoments(0, 0)));
		Laguerre laguerre = new Laguerre();
		laguerre.Compute(Rect(9, 9, 2, 2, 6, 6));
		assertFalse(Double.isNaN(laguerre.getLaguerreMoments(0)));
	}

	@Test
	void contourDescriptors()
	{
		// Freeman codes of the boundary of a 2x2 square: one step in each of 4 directions.
		FreemanChainCode freeman = new FreemanChainCode();
		freeman.Compute(Rect(6, 6, 1, 1, 2, 2), true);
		assertArrayEquals(new int[]{0, 2, 4, 6}, freeman.getChainCode());
		// A closed list of points: right, diagonal down-right, left twice, up.
		freeman.Compute(java.util.Arrays.asList(new Coordinates(0, 0), new Coordinates(1, 0), new Coordinates(2, 1), new Coordinates(1, 1), new Coordinates(0, 1)));
		assertArrayEquals(new int[]{1, 1, 0, 0, 2, 0, 1, 0}, freeman.getHistogram());
		assertThrows(Error.class, () -> freeman.Compute(java.util.Collections.emptyList()));
		// Fourier descriptors do not change with a translation of the object.
		FourierDescriptors fd = new FourierDescriptors(4), moved = new FourierDescriptors(4);
		fd.Compute(L(false), new Euclidian());
		BufferedImage shifted = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_BINARY);
		shifted.getRaster().setRect(1, 1, L(false).getRaster().createChild(0, 0, 11, 11, 0, 0, null));
		moved.Compute(shifted, new Euclidian());
		assertArrayEquals(fd.Feature(), moved.Feature(), 1e-9);
		assertEquals(4, fd.FeaturesNames().length);
		// Elliptic descriptors of a 20x10 rectangle: axes ratio 1/sqrt(3), no second harmonic.
		EllipticFourierDescriptors efd = new EllipticFourierDescriptors();
		efd.Compute(java.util.Arrays.<PointI>asList(new PointIntND(0, 0), new PointIntND(20, 0), new PointIntND(20, 10), new PointIntND(0, 10)), null, null, 3);
		assertEquals(1 / Math.sqrt(3), Math.abs(efd.Descriptor(1, 'd')), 1e-9);
		assertEquals(0, efd.Descriptor(2, 'a'), 1e-9);
		// Harmonic 0 is not computed: its index is refused like any other bad index.
		assertThrows(IllegalArgumentException.class, () -> efd.Descriptor(0, 'a'));
	}
}
