package morphology.fastMorphology;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import morphology.StructuringElement;
import morphology.StructuringElement3D;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

/** Generic erosion and dilation against a brute-force min/max over the in-image part of the element. */
class GenericMorphologyTest
{
	// Holds the centre; row 2 has a run ending left of the centre (X=-2).
	private static final int[][] MASK = {
		{ 1, 1, 1, 1, 1 },
		{ 0, 1, 1, 1, 0 },
		{ 1, 0, 1, 0, 0 },
		{ 0, 1, 1, 1, 0 },
		{ 1, 1, 1, 1, 1 } };

	/** Byte input takes the sliding-histogram path (heavy element), float input the scan path. */
	private static void check(StructuringElement se, int w, int h)
	{
		// Checks that the element is heavy: its forward and backward lists together are shorter
		// than the whole element. This makes the byte run take the histogram path described above.
		assertTrue(se.getForward().length + se.getBackward().length < se.getSE().length);
		// The element's positions are computed for this image width before any Filter call reads
		// its lists.
		se.PreComputePositions(w);
		// Seeding from w and h makes each image size reproducible.
		Random random = new Random(w * 31 + h);
		byte[] b = new byte[w * h];
		float[] f = new float[w * h];
		for (int i = 0; i < b.length; i++)
			f[i] = (b[i] = (byte) random.nextInt(256)) & 0xff;
		for (boolean dilate : new boolean[]{ false, true })
		{
			byte[] bo = new byte[b.length];
			float[] fo = new float[f.length];
			if (dilate)
			{
				DilateGeneric g = new DilateGeneric();
				g.Filter(new Object[]{ b }, w, h, 1, DilateGeneric.TYPE_BYTE, se.getBackward(), se.getSE(), se.getForward(), se.getSizeX(), se.getSizeY(), 0, new Object[]{ bo }, 2);
				g.Filter(new Object[]{ f }, w, h, 1, DilateGeneric.TYPE_FLOAT, se.getBackward(), se.getSE(), se.getForward(), se.getSizeX(), se.getSizeY(), 0, new Object[]{ fo }, 2);
				g.Kill();
			}
			else
			{
				ErodeGeneric g = new ErodeGeneric();
				g.Filter(new Object[]{ b }, w, h, 1, ErodeGeneric.TYPE_BYTE, se.getBackward(), se.getSE(), se.getForward(), se.getSizeX(), se.getSizeY(), 0, new Object[]{ bo }, 2);
				g.Filter(new Object[]{ f }, w, h, 1, ErodeGeneric.TYPE_FLOAT, se.getBackward(), se.getSE(), se.getForward(), se.getSizeX(), se.getSizeY(), 0, new Object[]{ fo }, 2);
				g.Kill();
			}
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					// The start values 0 and 255 are neutral for max and min over 0..255. Only
					// in-image cells are compared, so border pixels use the clipped element.
					float m = dilate ? 0 : 255;
					for (CoordinatesWeighted cw : se.getSE())
						if (0 <= x + cw.X && x + cw.X < w && 0 <= y + cw.Y && y + cw.Y < h)
							m = dilate ? Math.max(m, f[x + cw.X + (y + cw.Y) * w]) : Math.min(m, f[x + cw.X + (y + cw.Y) * w]);
					assertEquals(m, bo[x + y * w] & 0xff, (dilate ? "dilate" : "erode") + " byte at " + x + "," + y);
					assertEquals(m, fo[x + y * w], (dilate ? "dilate" : "erode") + " float at " + x + "," + y);
				}
		}
	}

	/** A disk and a custom mask on a wide image; the mask's left-ending run made the border rows read left of x=0. */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void diskAndCustomMaskMatchBruteForce()
	{
		check(new StructuringElement(2, StructuringElement.DISK), 17, 13);
		check(new StructuringElement(MASK), 17, 13);
	}

	/** Rows narrower than the element (disk of order 5 is 11 wide): the histogram path used to run past the row and hang. */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void rowsNarrowerThanTheElementMatchBruteForce()
	{
		check(new StructuringElement(5, StructuringElement.DISK), 6, 30);
	}

	/** A cube of order 3 (7 slices) on a volume of 2 slices covers it all; the byte histogram path ran past the last slice and hung. */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void elementDeeperThanTheVolumeCoversItAll()
	{
		StructuringElement3D se = new StructuringElement3D(3, StructuringElement3D.CUBE);
		se.PreComputePositions(4, 4);
		byte[] b = new byte[32], eo = new byte[32], dout = new byte[32];
		for (int i = 0; i < 32; i++)
			b[i] = (byte) (i * 7 + 20);
		ErodeGeneric e = new ErodeGeneric();
		e.Filter(new Object[]{ b }, 4, 4, 2, ErodeGeneric.TYPE_BYTE, se.getBackward(), se.getSE(), se.getForward(), se.getSizeX(), se.getSizeY(), se.getSizeZ(), new Object[]{ eo }, 2);
		e.Kill();
		DilateGeneric d = new DilateGeneric();
		d.Filter(new Object[]{ b }, 4, 4, 2, DilateGeneric.TYPE_BYTE, se.getBackward(), se.getSE(), se.getForward(), se.getSizeX(), se.getSizeY(), se.getSizeZ(), new Object[]{ dout }, 2);
		d.Kill();
		for (int i = 0; i < 32; i++)
		{
			assertEquals(20, eo[i] & 0xff, "erode at " + i);
			assertEquals(237, dout[i] & 0xff, "dilate at " + i);
		}
	}

	/** The octagon's own cells are the fast octagon (square then both diagonals): max(|dx|,|dy|) <= 3k and |dx|+|dy| <= 4k. */
	@Test
	void octagonCellsAreTheFastOctagon()
	{
		for (int k = 1; k <= 2; k++)
		{
			StructuringElement se = new StructuringElement(k, StructuringElement.OCTAGON);
			// Of a 7x7 square, 12 corner cells have |dx|+|dy| > 4, leaving 37. Of a 13x13 square,
			// 40 cells have |dx|+|dy| > 8, leaving 129.
			assertEquals(k == 1 ? 37 : 129, se.getList().size());
			for (CoordinatesWeighted cw : se.getList())
				assertTrue(Math.max(Math.abs(cw.X), Math.abs(cw.Y)) <= 3 * k && Math.abs(cw.X) + Math.abs(cw.Y) <= 4 * k, cw.X + "," + cw.Y);
		}
	}
}
