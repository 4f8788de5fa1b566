package stacks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Borders on a stack (StackDrawer). */
class StackDrawerTest {

	@Test
	void bordersGoOnTheirSide() {
		BufferedImage[] stack = {new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY), new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY)};
		// 1 pixel at the beginning of x (left), 2 at the end, and the last slice filled.
		StackDrawer.Borders(stack, 9, 1, 2, 0, 0, 0, 1);
		// Width 4: the left border covers x=0 and the right one x=2..3, so only x=1 stays 0.
		assertArrayEquals(new int[] {9, 0, 9, 9}, stack[0].getRaster().getPixels(0, 0, 4, 1, (int[]) null));
		assertArrayEquals(new int[] {9, 9, 9, 9}, stack[1].getRaster().getPixels(0, 0, 4, 1, (int[]) null));
	}
}
