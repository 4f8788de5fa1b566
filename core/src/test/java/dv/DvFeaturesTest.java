package dv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** DvFeatures reads the results that match the channel type; DvOperations crops a volume. */
class DvFeaturesTest {

	@Test
	void ranksOfDoubleChannel() {
		final DvFeatures F = new DvFeatures();
		F.Ranks(new DV(3, 1, 1, new double[][] {{3.5, 7.5, 2.5}}), 0, -1.0);
		assertEquals(2.5, F.Minimum, 0);
		assertEquals(7.5, F.Maximum, 0);
		assertEquals(2, F.MinimumIndex);
		assertEquals(1, F.MaximumIndex);
	}

	@Test
	void momentsOfFloatChannelSumInDouble() {
		final DvFeatures F = new DvFeatures();
		F.Moments(new DV(2, 1, 1, new float[][] {{1.5f, 2.5f}}), 0);
		assertEquals(4.0, F.IntegralDouble, 0);
		assertEquals(-1L, F.Integral);
	}

	@Test
	void minimizeRefusesAVolumeWithoutNonzeroVoxel() {
		// No box holds the voxels of an all-zero volume.
		assertThrows(IllegalArgumentException.class, () -> DvOperations.Minimize(new DV(2, 2, 2, 1, DV.TYPE_BYTE_GRAY), 1));
		final DV dv = new DV(5, 5, 5, 1, DV.TYPE_BYTE_GRAY);
		dv.getDataBufferByte(0)[1 + 5 * 2 + 25 * 3] = 7;
		assertEquals(3, DvOperations.Minimize(dv, 1).SizeZ);
	}
}
