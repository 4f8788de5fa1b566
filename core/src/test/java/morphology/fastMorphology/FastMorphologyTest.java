/*
 * Checks FastMorphology filters against values worked out by hand or by a brute-force loop. The
 * cases are: 3x3 square erosion and dilation on a 4x3 image, ErodeSegmentZ on all five data types,
 * cube erosion along Z, byte segments longer than their line on each axis, and rejected arguments.
 * Every filter is given Kill after its run.
 */
package morphology.fastMorphology;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dv.DV;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

class FastMorphologyTest
{
	/**
	 * Four pixels per row, three rows, row-major.
	 */
	private static final int[] IMAGE = {
		 10,  50,  90, 130,
		200,  20, 170,  60,
		 80, 250,  30, 110 };

	private static int[] filter(MorphoFilter filter, BufferedImage image)
	{
		byte[] b = ((DataBufferByte) filter.Filter(image, new StructuringElement(1, StructuringElement.SQUARE), 2).getRaster().getDataBuffer()).getData();
		filter.Kill();
		int[] result = new int[b.length];
		for (int i = 0; i < b.length; i++)
			result[i] = b[i] & 0xff;
		return result;
	}

	@Test
	void squareErosionAndDilationGiveTheMinAndMaxOfEach3x3Window()
	{
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setPixels(0, 0, 4, 3, IMAGE);
		// The window is clipped at the border, not padded. At (3,0) it covers {90,130,170,60}, so
		// the minimum is 60 and the dilation gives 170.
		assertArrayEquals(new int[]{ 10, 10, 20, 60,  10, 10, 20, 30,  20, 20, 20, 30 }, filter(new ErodeSquare(), image));
		assertArrayEquals(new int[]{ 200, 200, 170, 170,  250, 250, 250, 170,  250, 250, 250, 170 }, filter(new DilateSquare(), image));
	}

	/** ErodeSegmentZ gives min over [z-w, z+w], unsigned for byte and short, for short and long windows. */
	@Test
	void segmentZErosionIsTheWindowMinimumForEveryType()
	{
		// 250, 255, 240, 200 and others exceed 127, so as bytes they are stored negative and must
		// be compared unsigned.
		int[] v = { 120, 250, 7, 200, 90, 255, 130, 60, 240, 15, 180, 140 };
		int n = v.length;
		for (int w : new int[]{ 2, 5 })
		{
			int[] expected = new int[n];
			for (int z = 0; z < n; z++)
			{
				expected[z] = Integer.MAX_VALUE;
				// This is the reference minimum over the window clipped to [0, n-1]. For w=2 and
				// z=0 it is min(120,250,7) = 7.
				for (int k = Math.max(0, z - w); k <= Math.min(n - 1, z + w); k++)
					expected[z] = Math.min(expected[z], v[k]);
			}
			byte[] b = new byte[n]; short[] s = new short[n]; int[] i = new int[n]; float[] f = new float[n]; double[] d = new double[n];
			for (int z = 0; z < n; z++)
			{
				// Each type stores an increasing function of v, so its expected minimum is the
				// same function of the minimum of v. The short values reach 63750, above 32767,
				// and the int values go negative.
				b[z] = (byte) v[z]; s[z] = (short) (v[z] * 250); i[z] = v[z] - 100; f[z] = v[z] / 4f; d[z] = v[z] * 0.5;
			}
			Object[] in = { b, s, i, f, d };
			Object[] out = { new byte[n], new short[n], new int[n], new float[n], new double[n] };
			int[] types = { FastMorphology.TYPE_BYTE, FastMorphology.TYPE_SHORT, FastMorphology.TYPE_INT, FastMorphology.TYPE_FLOAT, FastMorphology.TYPE_DOUBLE };
			for (int t = 0; t < types.length; t++)
			{
				ErodeSegmentZ esz = new ErodeSegmentZ();
				// The volume is 1x1xn, so Z is the only axis along which the segment can reach
				// neighbours.
				esz.Filter(new Object[]{ in[t] }, 1, 1, n, types[t], w, new Object[]{ out[t] }, 2);
				esz.Kill();
			}
			for (int z = 0; z < n; z++)
			{
				assertEquals(expected[z], ((byte[]) out[0])[z] & 0xff, "byte w=" + w + " z=" + z);
				// The short output is read unsigned with 0xffff, matching the values above 32767.
				assertEquals(expected[z] * 250, ((short[]) out[1])[z] & 0xffff, "short w=" + w + " z=" + z);
				assertEquals(expected[z] - 100, ((int[]) out[2])[z], "int w=" + w + " z=" + z);
				assertEquals(expected[z] / 4f, ((float[]) out[3])[z], "float w=" + w + " z=" + z);
				assertEquals(expected[z] * 0.5, ((double[]) out[4])[z], "double w=" + w + " z=" + z);
			}
		}
	}

	@Test
	void cubeErosionOfOrderNCoversTwoNPlusOneVoxelsAlongZ()
	{
		// A single column of nine voxels, all 200 except the voxel at z=4.
		byte[] v = new byte[9];
		java.util.Arrays.fill(v, (byte) 200);
		v[4] = 7;
		ErodeSquare erode = new ErodeSquare();
		DV result = erode.Filter(new DV(1, 1, 9, v), new StructuringElement3D(3, StructuringElement3D.CUBE), 1);
		erode.Kill();
		// The order-3 cube reaches 3 voxels on each side along Z, so 7 spreads to z=1..7. z=0 and
		// z=8 are 4 away and keep 200.
		assertArrayEquals(new byte[]{ (byte) 200, 7, 7, 7, 7, 7, 7, 7, (byte) 200 }, (byte[]) result.getDataBuffer()[0]);
	}

	/** Byte segments of half-width 4 on a line of 6, along X, Y and Z: the histogram path read past the line and hung. */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void byteSegmentsLongerThanTheLineAreClippedToIt()
	{
		byte[] v = { 7, 50, 90, (byte) 130, (byte) 170, (byte) 250 };
		int[][] dims = { { 6, 1, 1 }, { 1, 6, 1 }, { 1, 1, 6 } };
		FastMorphology[][] filters = { { new ErodeSegmentX(), new ErodeSegmentY(), new ErodeSegmentZ() }, { new DilateSegmentX(), new DilateSegmentY(), new DilateSegmentZ() } };
		// With half-width 4 on six increasing values, erosion at i=5 covers 1..5 and gives 50.
		// Dilation at i=0 covers 0..4 and gives 170.
		int[][] expected = { { 7, 7, 7, 7, 7, 50 }, { 170, 250, 250, 250, 250, 250 } };
		for (int d = 0; d < 2; d++)
			for (int a = 0; a < 3; a++)
			{
				byte[] out = new byte[6];
				// The dims lay the same six values along X, Y or Z in turn, so all six filters see
				// one line.
				filters[d][a].Filter(new Object[]{ v }, dims[a][0], dims[a][1], dims[a][2], FastMorphology.TYPE_BYTE, 4, new Object[]{ out }, 1);
				filters[d][a].Kill();
				for (int i = 0; i < 6; i++)
					assertEquals(expected[d][i], out[i] & 0xff, filters[d][a].getClass().getSimpleName() + " at " + i);
			}
	}

	@Test
	void segmentZRejectsAnEmptyWindowAndAnUnknownType()
	{
		ErodeSegmentZ esz = new ErodeSegmentZ();
		Object[] in = { new byte[3] }, out = { new byte[3] };
		// A half-width of 0 is rejected.
		assertThrows(IllegalArgumentException.class, () -> esz.Filter(in, 1, 1, 3, FastMorphology.TYPE_BYTE, 0, out, 1));
		// 7 is not one of the FastMorphology type codes, so it is rejected.
		assertThrows(IllegalArgumentException.class, () -> esz.Filter(in, 1, 1, 3, 7, 1, out, 1));
		esz.Kill();
	}
}
