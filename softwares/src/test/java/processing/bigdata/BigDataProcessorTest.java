/*
 * Checks that BigDataProcessor filtering a stack of slices in blocks gives the same bytes as the
 * Average filter applied to the whole volume at once. Each test builds the stack and a byte copy
 * of it in z-major order, wrapped in a DV for the reference. The second test also reuses one
 * processor after Kill and with another thread count. The third expects an RGB stack to raise
 * IllegalArgumentException in the caller within a time limit.
 */
package processing.bigdata;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.time.Duration;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import dv.DV;
import dv.DvConverter;
import processing.filters.Average;
import stacks.StackNew;

/**
 * A stack filtered by sub-volumes gives the same slices as the whole volume filtered at once.
 */
public class BigDataProcessorTest
{
	@Test
	public void testProcessBySubVolumes()
	{
		// With 16-voxel blocks, a width of 40 splits into 16, 16 and 8, so a partial block is
		// covered.
		int w = 40, h = 32, d = 6;
		BufferedImage[] stack = new BufferedImage[d], results = new BufferedImage[d];
		byte[] voxels = new byte[w * h * d];
		for (int z = 0; z < d; z++)
		{
			stack[z] = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			results[z] = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					stack[z].getRaster().setSample(x, y, 0, (x * 7 + y * 3 + z * 11) % 256);
			// Slice z is copied to offset z*w*h, the layout the DV constructor is given below.
			System.arraycopy(((DataBufferByte)stack[z].getRaster().getDataBuffer()).getData(), 0, voxels, z * w * h, w * h);
		}
		Average average = new Average();
		// A 3D mask of size 1, so each voxel averages over neighbours in adjacent slices too.
		average.Parameters(Average.CreateMask3D(1, -1), null, -1);

		new BigDataProcessor().Process(stack, average, 16, results, 2, 1);

		// The reference filters the whole DV once and splits it back into slices for the
		// comparison.
		BufferedImage[] whole = DvConverter.DVtoStack(average.Filter(new DV(w, h, d, voxels), 2), 0);
		for (int z = 0; z < d; z++)
			Assertions.assertArrayEquals(((DataBufferByte)whole[z].getRaster().getDataBuffer()).getData(),
				((DataBufferByte)results[z].getRaster().getDataBuffer()).getData(), "slice " + z);
	}

	@Test
	public void testOneRowOfBlocksAfterKill()
	{
		// 40x16x4 with 16-voxel blocks: one row and one slab of blocks, on a processor
		// killed once and then given another thread count.
		int w = 40, h = 16, d = 4;
		BufferedImage[] stack = new BufferedImage[d], results = new BufferedImage[d];
		byte[] voxels = new byte[w * h * d];
		for (int z = 0; z < d; z++)
		{
			stack[z] = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			results[z] = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					stack[z].getRaster().setSample(x, y, 0, (x * 7 + y * 3 + z * 11) % 256);
			System.arraycopy(((DataBufferByte)stack[z].getRaster().getDataBuffer()).getData(), 0, voxels, z * w * h, w * h);
		}
		Average average = new Average();
		average.Parameters(Average.CreateMask3D(1, -1), null, -1);
		BigDataProcessor bdp = new BigDataProcessor();
		// The output of these first runs is discarded; only the run after Kill and the change to 3
		// threads is compared.
		bdp.Process(stack, average, 16, StackNew.Same(stack, BufferedImage.TYPE_BYTE_GRAY), 2, 1);
		bdp.Kill();
		bdp.Process(stack, average, 16, StackNew.Same(stack, BufferedImage.TYPE_BYTE_GRAY), 2, 1);
		// A thread count of 3 differs from the 2 used before Kill.
		bdp.Process(stack, average, 16, results, 3, 1);

		BufferedImage[] whole = DvConverter.DVtoStack(average.Filter(new DV(w, h, d, voxels), 2), 0);
		for (int z = 0; z < d; z++)
			Assertions.assertArrayEquals(((DataBufferByte)whole[z].getRaster().getDataBuffer()).getData(),
				((DataBufferByte)results[z].getRaster().getDataBuffer()).getData(), "slice " + z);
	}

	@Test
	public void testColourStackThrows()
	{
		// The workers refuse an RGB stack: the error reaches the caller, who no longer waits forever.
		BufferedImage[] stack = {new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)};
		Average average = new Average();
		average.Parameters(Average.CreateMask3D(1, -1), null, -1);
		// If the call hangs, the timeout raises an assertion error instead of
		// IllegalArgumentException, so assertThrows fails too.
		Assertions.assertThrows(IllegalArgumentException.class, () -> Assertions.assertTimeoutPreemptively(Duration.ofSeconds(20),
			() -> new BigDataProcessor().Process(stack, average, 16, StackNew.Same(stack, BufferedImage.TYPE_INT_RGB), 2, 1)));
	}
}
