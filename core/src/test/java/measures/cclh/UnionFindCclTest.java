/*
 * Checks UnionFindCcl on a 5x4 byte image with background 0. It covers 4- and 8-connexity, the
 * per-pixel labels, the per-label sizes, and deleting components by size or label.
 */
package measures.cclh;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UnionFindCclTest
{
	/**
	 * Five pixels per row, four rows, row-major.
	 */
	private static final byte[] IMAGE = {
		1, 1, 0, 0, 1,
		1, 0, 0, 1, 0,
		0, 0, 0, 0, 0,
		0, 1, 1, 0, 1 };

	@Test
	void labelsFourConnectedComponentsInScanOrder()
	{
		UnionFindCcl ccl = new UnionFindCcl();
		// In 4-connexity the diagonal pairs stay apart, so the 8 object pixels form 5 components.
		assertEquals(5, ccl.Label(IMAGE, 5, 4, (byte) 0, false));
		assertArrayEquals(new int[]{
			1, 1, 0, 0, 2,
			1, 0, 0, 3, 0,
			0, 0, 0, 0, 0,
			0, 4, 4, 0, 5 }, ccl.Labels1D());
		// Index 0 counts the background: 20 - 8 = 12. Label 1 holds the three pixels of the
		// top-left corner.
		assertArrayEquals(new int[]{ 12, 3, 1, 1, 2, 1 }, ccl.Sizes());
	}

	@Test
	void connexityValuesAndDeletionRules()
	{
		UnionFindCcl ccl = new UnionFindCcl();
		// 8-connexity joins the diagonal pair (4,0)-(3,1).
		assertEquals(4, ccl.Label(IMAGE, 5, 4, (byte) 0, true));
		// Small components go to the background; the labels are not renumbered.
		ccl.DeleteSmallerThan(2);
		assertEquals(3, ccl.ConnectedComponentsNumber(1));
		assertEquals(0, ccl.Labels1D()[19]);
		assertEquals(13, ccl.Sizes()[0]);
		// Neighbours with different values are different components.
		assertEquals(2, ccl.Label(new byte[]{ 1, 2 }, 2, 1, (byte) 0, true));
		// Label 0 is the background, not a component.
		assertThrows(IllegalArgumentException.class, () -> ccl.DeleteCC(0));
		// A 4x4 size does not match the 20 bytes of the image.
		assertThrows(IllegalArgumentException.class, () -> ccl.Label(IMAGE, 4, 4, (byte) 0, true));
	}

	@Test
	void deletingSmallComponentsTwice()
	{
		UnionFindCcl ccl = new UnionFindCcl();
		ccl.Label(IMAGE, 5, 4, (byte) 0, false);
		ccl.DeleteSmallerThan(2);
		ccl.DeleteSmallerThan(2);
		// In 4-connexity, labels 2, 3 and 5 have one pixel each, so the background grows to 12 + 3
		// = 15. The second call must not count them again.
		assertEquals(15, ccl.Sizes()[0]);
	}
}
