package morphology.adaptive;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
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
		for(int i=0; i<orders.length; i++) orders[i] = 1 + random.nextInt(3);
		StructuringElement se = new StructuringElement(new Object[]{1, StructuringElement.SQUARE});
		DilateConstrained one = new DilateConstrained(), eight = new DilateConstrained();
		byte[] expected = ((DataBufferByte)one.Filter(im, se, orders, 1).getRaster().getDataBuffer()).getData();
		for(int run=0; run<50; run++)
			assertArrayEquals(expected, ((DataBufferByte)eight.Filter(im, se, orders, 8).getRaster().getDataBuffer()).getData());
		one.Kill();
		eight.Kill();
	}
}
