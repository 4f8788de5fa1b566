/*
 * Checks each projection mode of ZProjection on a uniform three-slice stack, so every output pixel
 * is the statistic of 30, 90 and 60. It also checks that an unknown mode is refused.
 */
package processing.zprojection;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Projections of a stack of three slices: 30, 90 and 60 everywhere.
 */
public class ZProjectionTest
{
	@Test
	public void testProjections()
	{
		int[] values = {30, 90, 60};
		BufferedImage[] stack = new BufferedImage[3];
		for (int z = 0; z < 3; z++)
		{
			stack[z] = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 4; x++)
					stack[z].getRaster().setSample(x, y, 0, values[z]);
		}
		ZProjection projection = new ZProjection();
		// SD is the population deviation: mean 60, squared deviations 900, 900 and 0, sum 1800,
		// divided by 3 gives 600. Its root is about 24.49, which is stored as 24 in the byte
		// image.
		int[][] expected = {{ZProjection.MIN, 30}, {ZProjection.MAX, 90}, {ZProjection.MEAN, 60}, {ZProjection.MEDIAN, 60}, {ZProjection.SD, 24}};
		for (int[] e : expected)
			Assertions.assertEquals(e[1], projection.Project(stack, e[0], 0, 2).getRaster().getSample(2, 1, 0), "mode " + e[0]);
		// Only the slices from start to end (included) count.
		Assertions.assertEquals(90, projection.Project(stack, ZProjection.MIN, 1, 1).getRaster().getSample(0, 0, 0));
		// 99 is not one of the projection modes, so Project throws.
		Assertions.assertThrows(IllegalArgumentException.class, () -> projection.Project(stack, 99, 0, 2));
	}
}
