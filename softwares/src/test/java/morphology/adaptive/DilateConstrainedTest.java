/*
 * Tests DilateConstrained, a dilation whose order is read per pixel from an int array in row-major
 * order. The results of eight workers must equal those of one worker, repeated to expose races on
 * shared rows. An instance reused with a new segment angle must match a fresh one. An order of 0
 * must copy the source into the given result. A horizontal element must spread the centre pixel
 * along its row only.
 */
package morphology.adaptive;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import morphology.StructuringElement;

class DilateConstrainedTest {

	@Test
	void bandsGiveTheDilationOfOneWorker() {
		// Eight bands of two rows: every output row is written by two or three workers.
		BufferedImage im = new BufferedImage(4000, 16, BufferedImage.TYPE_BYTE_GRAY);
		int[] orders = new int[4000*16];
		Random random = new Random(1);
		random.nextBytes(((DataBufferByte)im.getRaster().getDataBuffer()).getData());
		// Orders from 1 to 3 vary from pixel to pixel, so neighbouring pixels use elements of
		// different sizes.
		for(int i=0; i<orders.length; i++) orders[i] = 1 + random.nextInt(3);
		StructuringElement se = new StructuringElement(new Object[]{1, StructuringElement.SQUARE});
		DilateConstrained one = new DilateConstrained(), eight = new DilateConstrained();
		// The one-worker result is the reference for every eight-worker run.
		byte[] expected = ((DataBufferByte)one.Filter(im, se, orders, 1).getRaster().getDataBuffer()).getData();
		// Fifty runs on the same instance, because a race between workers sharing output rows may
		// appear only on some runs.
		for(int run=0; run<50; run++)
			assertArrayEquals(expected, ((DataBufferByte)eight.Filter(im, se, orders, 8).getRaster().getDataBuffer()).getData());
		one.Kill();
		eight.Kill();
	}

	private static byte[] Data(BufferedImage im) {
		return ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
	}

	/** A spot at 200 in the centre of a 7x7 image. */
	private static BufferedImage Spot() {
		BufferedImage im = new BufferedImage(7, 7, BufferedImage.TYPE_BYTE_GRAY);
		im.getRaster().setSample(3, 3, 0, 200);
		return im;
	}

	@Test
	void newOrientationRebuildsTheElements() {
		int[] orders = new int[49];
		Arrays.fill(orders, 2);
		DilateConstrained reused = new DilateConstrained(), fresh = new DilateConstrained();
		// This first call at 30 degrees leaves the instance set up for that angle before the
		// 120-degree call.
		reused.Filter(Spot(), new StructuringElement(new Object[]{2, StructuringElement.SEGMENT, 30}), orders, 1);
		StructuringElement se120 = new StructuringElement(new Object[]{2, StructuringElement.SEGMENT, 120});
		assertArrayEquals(Data(fresh.Filter(Spot(), se120, orders, 1)), Data(reused.Filter(Spot(), se120, orders, 1)));
		reused.Kill();
		fresh.Kill();
	}

	@Test
	void orderZeroKeepsTheSource() {
		BufferedImage result = new BufferedImage(7, 7, BufferedImage.TYPE_BYTE_GRAY);
		// Index 0 of Spot is 0, so this 9 must be overwritten for the arrays to match.
		Data(result)[0] = 9;
		DilateConstrained dc = new DilateConstrained();
		dc.Filter(Spot(), new StructuringElement(new Object[]{1, StructuringElement.SQUARE}), new int[49], result, 1);
		assertArrayEquals(Data(Spot()), Data(result));
		dc.Kill();
	}

	@Test
	void horizontalElement() {
		int[] orders = new int[49];
		orders[3*7+3] = 2;
		DilateConstrained dc = new DilateConstrained();
		BufferedImage result = dc.Filter(Spot(), new StructuringElement(new Object[]{2, StructuringElement.HORIZONTAL}), orders, 1);
		// An order of 2 at (3,3) along the row reaches columns 1 to 5, five pixels at 200.
		for(int x=0; x<7; x++) assertEquals(0<x && x<6 ? 200 : 0, result.getRaster().getSample(x, 3, 0));
		dc.Kill();
	}
}
