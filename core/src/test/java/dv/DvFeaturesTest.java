package dv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** DvFeatures reads the results that match the channel type. */
class DvFeaturesTest {

	@Test
	void ranksOfDoubleChannel() {
		final DvFeatures F = new DvFeatures();
		F.Ranks(new DV(3, 1, 1, new double[][] {{3.5, 7.5, 2.5}}), 0, -1.0);
		assertEquals(2.5, F.Minimum, 0);
		assertEquals(7.5, F.Maximum, 0);
		// Indexes count from 0 within the channel.
		assertEquals(2, F.MinimumIndex);
		assertEquals(1, F.MaximumIndex);
	}

	@Test
	void momentsOfFloatChannelSumInDouble() {
		final DvFeatures F = new DvFeatures();
		F.Moments(new DV(2, 1, 1, new float[][] {{1.5f, 2.5f}}), 0);
		assertEquals(4.0, F.IntegralDouble, 0);
		// For a float channel, Integral stays -1. Only IntegralDouble carries the sum 1.5 + 2.5.
		assertEquals(-1L, F.Integral);
	}
}
