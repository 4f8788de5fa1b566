/*
 * Round-trips small gray stacks through StackIO: numbered image sequences in a folder, multi-page
 * TIF stacks saved with ImageJ in 8 and 16 bits, and an animated GIF read back with the ImageIO
 * GIF reader. Each helper image carries one marked pixel whose value identifies its slice, so the
 * reading order can be checked.
 */
package stacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.FileNameFilters;
import images.ImageIO;

/** Image sequences, multi-page stacks and animated GIF (StackIO). */
class StackIOTest {

	@TempDir
	Path dir;

	/**
	 * Image i (3x2) gets 10*(i+1) at (i%3, 1) and 0 elsewhere; for example, i = 11 gives 120 at
	 * (2,1).
	 */
	private static BufferedImage[] stack(int n) {
		BufferedImage[] images = new BufferedImage[n];
		for (int i = 0; i < n; i++) {
			images[i] = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
			images[i].getRaster().setSample(i % 3, 1, 0, 10 * (i + 1));
		}
		return images;
	}

	@Test
	void writesThenReadsImageSequences() throws IOException {
		// One image covers the single-item case, and twelve need two-digit numbers.
		for (int n : new int[] {1, 12}) {
			File folder = dir.resolve("seq" + n).toFile();
			folder.mkdirs();
			BufferedImage[] images = stack(n);
			StackIO.WriteImageSequence(images, folder.getPath(), "im", ImageIO.PNG);
			BufferedImage[] read = StackIO.ReadImageSequence(folder.getPath(), FileNameFilters.ImagesPNG);
			assertEquals(n, read.length);
			// Zero-padded numbers keep the order: im00, im01, ... im11.
			for (int i = 0; i < n; i++)
				assertEquals(10 * (i + 1), read[i].getRaster().getSample(i % 3, 1, 0));
		}
		// The test folder holds only the seq subfolders and no TIF file, and reading it is
		// expected to throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> StackIO.ReadImageSequence(dir.toString(), FileNameFilters.ImagesTIF));
	}

	@Test
	void readsAMultiPageStack() throws IOException {
		ij.ImageStack s = new ij.ImageStack(3, 2);
		for (BufferedImage im : stack(2)) s.addSlice(new ij.process.ByteProcessor(im));
		String path = dir.resolve("s.tif").toString();
		new ij.io.FileSaver(new ij.ImagePlus("s", s)).saveAsTiffStack(path);
		BufferedImage[] read = StackIO.ReadStack(path);
		assertEquals(2, read.length);
		assertEquals(20, read[1].getRaster().getSample(1, 1, 0));
		assertEquals(2, StackIO.ReadStackBioFormat(path).length);
		// A 16-bit stack keeps its bits and raw values.
		ij.ImageStack s16 = new ij.ImageStack(3, 2);
		// 40000 is beyond the signed short range, so it checks that samples read back as unsigned
		// 16-bit values.
		for (int v : new int[] {3065, 40000}) {
			ij.process.ShortProcessor sp = new ij.process.ShortProcessor(3, 2);
			sp.set(1, 1, v);
			s16.addSlice(sp);
		}
		new ij.io.FileSaver(new ij.ImagePlus("s16", s16)).saveAsTiffStack(path);
		read = StackIO.ReadStack(path);
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, read[0].getType());
		assertEquals(3065, read[0].getRaster().getSample(1, 1, 0));
		assertEquals(40000, read[1].getRaster().getSample(1, 1, 0));
	}

	@Test
	void writesAnAnimatedGif() throws IOException {
		String path = dir.resolve("a.gif").toString();
		StackIO.WriteAsGif(stack(3), 10, 0, path);
		javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReadersByFormatName("gif").next();
		try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(new File(path))) {
			reader.setInput(in);
			assertEquals(3, reader.getNumImages(true));
			BufferedImage frame = reader.read(2);
			// Frame 2 holds 30 at (2,1). Gray 30 is 0x1e in each of red, green and blue, with
			// opaque alpha.
			assertEquals(0xff1e1e1e, frame.getRGB(2, 1));
		}
	}
}
