/*
 * Writes DV images to DV++ files and to folders of slice images, then reads them back and compares
 * the buffers. It covers short, float and byte data, and stacks of depth 1 and 3. It also checks
 * the errors for an empty folder, a file without the magic number and an unknown image extension.
 */
package dv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.FileNameFilters;
import images.ImageIO;

/** DV++ files and DV stacks (DvIO). */
class DvIOTest {

	/**
	 * A fresh temporary folder is made for each test.
	 */
	@TempDir
	Path dir;

	@Test
	void writesThenReadsDvPlusPlus() throws IOException {
		// Two channels, size 2 in Z, and type 16 (short data), as read back below.
		DV dv = new DV(3, 2, 2, 2, 16);
		for (int c = 0; c < 2; c++)
			for (int i = 0; i < dv.Length; i++) dv.getDataBufferShort(c)[i] = (short)(1000 * c + 7 * i);
		String path = dir.resolve("v.dv").toString();
		DvIO.Write(dv, path, ImageIO.PNG);
		DV read = DvIO.Read(path);
		assertEquals(16, read.Type);
		assertEquals(2, read.Channel);
		assertEquals(2, read.SizeZ);
		assertArrayEquals(dv.getDataBufferShort(1), read.getDataBufferShort(1));

		// Type -32 holds floats; only index 3 is non-zero.
		DV f = new DV(2, 2, 1, 1, -32);
		f.getDataBufferFloat(0)[3] = 2.5f;
		DvIO.Write(f, path, ImageIO.TIF);
		assertArrayEquals(f.getDataBufferFloat(0), DvIO.Read(path).getDataBufferFloat(0));
	}

	@Test
	void writesThenReadsAStackOfSlices() throws IOException {
		// Depth 1 checks that a single slice is still read as a stack.
		for (int depth : new int[] {1, 3}) {
			DV dv = new DV(2, 2, depth, 1, 8);
			for (int i = 0; i < dv.Length; i++) dv.getDataBufferByte(0)[i] = (byte)(i + 1);
			String folder = dir.resolve("stack" + depth).toString();
			DvIO.WriteStack(dv, folder, "slice", "png");
			// One image file per slice.
			assertEquals(depth, new File(folder).list().length);
			DV read = DvIO.ReadFromStack(folder, FileNameFilters.ImagesPNG);
			assertArrayEquals(dv.getDataBufferByte(0), read.getDataBufferByte(0));
		}
		File empty = dir.resolve("empty").toFile();
		empty.mkdirs();
		// A folder with no PNG gives this exact message.
		assertEquals("No images found.", assertThrows(IllegalArgumentException.class, () -> DvIO.ReadFromStack(empty.getPath(), FileNameFilters.ImagesPNG)).getMessage());
	}

	@Test
	void rejectsAFileWithoutTheMagicNumber() throws IOException {
		// The "DV" header alone is not enough.
		Path p = Files.writeString(dir.resolve("bad.dv"), "DV\n1 1 1\n1\n");
		assertThrows(IOException.class, () -> DvIO.Read(p.toString()));
		// "xyz" is not a known image format.
		assertThrows(IllegalArgumentException.class, () -> DvIO.WriteStack(new DV(1, 1, 1, 1, 8), dir.toString(), "x", "xyz"));
	}
}
