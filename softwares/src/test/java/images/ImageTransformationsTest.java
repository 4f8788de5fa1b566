/*
 * Runs ImageArithmetic and ImageTransformations on tiny images whose pixels are listed row by row
 * and compares the results pixel by pixel. The arithmetic tests cover wrapping and thresholded
 * sums of byte images, mixed byte and 16-bit sums, int subtraction with a lower bound, masking by
 * a binary image and adding a packed binary image to an array. The geometric tests cover
 * right-angle rotations, flips of gray and RGB images, nearest-neighbour scaling, and a general
 * rotation by π/2 without interpolation.
 */
package images;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Image arithmetic and geometric transformations (ImageArithmetic, ImageTransformations). */
class ImageTransformationsTest {

	/**
	 * Values are given row by row and must number w × h.
	 */
	private static BufferedImage gray(int w, int h, int... values) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		im.getRaster().setPixels(0, 0, w, h, values);
		return im;
	}

	private static int[] values(BufferedImage im) {
		return im.getRaster().getPixels(0, 0, im.getWidth(), im.getHeight(), (int[]) null);
	}

	@Test
	void addsAndSubtractsImages() {
		BufferedImage a = gray(3, 1, 10, 200, 250), b = gray(3, 1, 5, 100, 20);
		// Without a threshold the sum wraps; with one, sums above it take the safe value.
		assertArrayEquals(new int[] {15, 44, 14}, values(ImageArithmetic.Add(a, b)));
		// 10 + 5 = 15; 300 and 270 exceed the threshold 255 and take 255, whereas without it they
		// wrap to 300 − 256 = 44 and 270 − 256 = 14.
		assertArrayEquals(new int[] {15, 255, 255}, values(ImageArithmetic.Add(a, b, 255, 255)));
		// Differences per pixel: 10 − 5 = 5, 200 − 100 = 100, 250 − 20 = 230.
		assertArrayEquals(new int[] {5, 100, 230}, values(ImageArithmetic.Subtract(a, b)));
	}

	@Test
	void addsAByteImageToA16BitImage() {
		BufferedImage u = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
		u.getRaster().setPixels(0, 0, 2, 1, new int[] {1000, 60000});
		// 60000 + 100 exceeds 8 bits, so the sum must be kept at 16-bit depth.
		assertArrayEquals(new int[] {1005, 60100}, values(ImageArithmetic.Add(u, gray(2, 1, 5, 100))));
	}

	@Test
	void subtractsIntImagesWithAThreshold() {
		BufferedImage a = ImageConverter.ToCustomInt(gray(2, 1, 10, 50)), b = ImageConverter.ToCustomInt(gray(2, 1, 20, 5));
		// With both bounds at 0 the negative difference 10 − 20 becomes 0, while 50 − 5 = 45 is
		// kept.
		assertArrayEquals(new int[] {0, 45}, values(ImageArithmetic.Subtract(a, b, 0, 0)));
	}

	@Test
	void masksA16BitImageWithABinaryImage() {
		BufferedImage bin = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY);
		bin.getRaster().setSample(1, 0, 0, 1);
		// The result image is made with the same type and size as u.
		BufferedImage u = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY), r = ImageNew.Same(u);
		u.getRaster().setPixels(0, 0, 2, 1, new int[] {1000, 60000});
		// The binary pixel multiplies each 16-bit value: 0 clears 1000, 1 keeps 60000.
		ImageArithmetic.Multiply(bin, u, r, 65535, 65535);
		assertArrayEquals(new int[] {0, 60000}, values(r));
	}

	@Test
	void addsAPackedBinaryImageToAnArray() {
		BufferedImage bin = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_BINARY);
		// A packed binary image keeps one bit per pixel; the raster still reads and writes plain 0
		// and 1.
		bin.getRaster().setPixels(0, 0, 3, 2, new int[] {1, 0, 1, 0, 1, 1});
		int[][] result = new int[2][3];
		// Each array cell gets its pixel added: 1+1, 2+0, 3+1 on the first row and 4+0, 5+1, 6+1
		// on the second.
		ImageArithmetic.AddArray(bin, new int[][] {{1, 2, 3}, {4, 5, 6}}, result);
		assertArrayEquals(new int[][] {{2, 2, 4}, {4, 6, 7}}, result);
	}

	@Test
	void rotatesFlipsAndScales() {
		BufferedImage im = gray(3, 2, 1, 2, 3, 4, 5, 6);
		// A quarter turn swaps the sizes, so the 3×2 image becomes 2 wide.
		BufferedImage r90 = ImageTransformations.Rotate90(im);
		assertEquals(2, r90.getWidth());
		// Two quarter turns must give the same pixels as one half turn.
		assertArrayEquals(values(ImageTransformations.Rotate180(im)), values(ImageTransformations.Rotate90(r90)));
		// FlipX mirrors about the horizontal middle line, FlipY about the vertical one.
		assertArrayEquals(new int[] {4, 5, 6, 1, 2, 3}, values(ImageTransformations.FlipX(im)));
		assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, values(ImageTransformations.FlipY(im)));
		BufferedImage rgb = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, 0xFF0000);
		// Red at (0, 0) moves to (1, 0) in a 2-pixel-wide image; the mask drops the alpha byte
		// that getRGB adds.
		assertEquals(0xFF0000, ImageTransformations.FlipY(rgb).getRGB(1, 0) & 0xFFFFFF);

		BufferedImage big = ImageTransformations.Homothetic(im, 2, 2, 1, ImageTransformations.HomotheticInterpolation.NEAREST);
		assertEquals(6, big.getWidth());
		assertEquals(4, big.getHeight());
		// Scaling by 2 with nearest neighbour maps (5, 3) back to source pixel (2, 1), value 6,
		// and (1, 1) to (0, 0), value 1.
		assertEquals(6, big.getRaster().getSample(5, 3, 0));
		assertEquals(1, big.getRaster().getSample(1, 1, 0));
	}

	@Test
	void rotatesByARightAngleWithoutInterpolation() {
		BufferedImage im = gray(3, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		// On a square image a rotation by π/2 without interpolation must match Rotate90 pixel for
		// pixel.
		assertArrayEquals(values(ImageTransformations.Rotate90(im)), values(ImageTransformations.Rotate(im, Math.PI / 2, arrays.ArrayTransformations.Interpolation.None)));
	}
}
