/*
 * Writes images to a temporary folder with ImageIO and reads them back by format code, checking
 * that samples, image type and data type survive each lossless format. It also covers PGM headers,
 * conversion of a file onto itself, JAI TIFFs with int, float and double data, label images whose
 * format depends on the largest label, the tag stamp, the mapping between extensions and format
 * codes, the failure cases, and reading through ImageJ and Bio-Formats. The helpers fill and read
 * band 0 as doubles, so images of any data type can be compared with one array type.
 */
package images;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Image reading and writing by format code, labels, and the extension rules (ImageIO). */
class ImageIOTest {

	/**
	 * JUnit creates a new folder for each test, so files from one test never reach another.
	 */
	@TempDir
	Path dir;

	private String path(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * Fills band 0 row by row; the number of values must be width × height.
	 */
	private static BufferedImage filled(BufferedImage im, double... values) {
		im.getRaster().setSamples(0, 0, im.getWidth(), im.getHeight(), 0, values);
		return im;
	}

	private static double[] samples(BufferedImage im) {
		return im.getRaster().getSamples(0, 0, im.getWidth(), im.getHeight(), 0, (double[]) null);
	}

	@Test
	void roundTripsGrayImagesInEachLosslessFormat() throws IOException {
		BufferedImage gray = filled(new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY), 0, 1, 2, 100, 200, 255);
		// Each of these formats must give back exactly the same samples, hence the zero tolerance.
		for (int code : new int[] {ImageIO.PNG, ImageIO.TIF, ImageIO.BMP, ImageIO.PGM}) {
			String p = path("gray." + ImageIO.TypeToExtension(code));
			ImageIO.Write(gray, p, code);
			BufferedImage read = ImageIO.Read(p);
			assertArrayEquals(samples(gray), samples(read), 0, "code " + code);
		}
		BufferedImage ushort = filled(new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY), 0, 300, 40000, 65535);
		// Only PNG and TIFF are tried for 16-bit data, and the read image must still be unsigned
		// short gray.
		for (int code : new int[] {ImageIO.PNG, ImageIO.TIF}) {
			String p = path("ushort." + ImageIO.TypeToExtension(code));
			ImageIO.Write(ushort, p, code);
			BufferedImage read = ImageIO.Read(new File(p));
			assertEquals(BufferedImage.TYPE_USHORT_GRAY, read.getType());
			assertArrayEquals(samples(ushort), samples(read), 0);
		}
	}

	@Test
	void readsAPgmWhoseHeaderHasTabsAndCrLf() throws IOException {
		// A P5 header of width 2 and height 1 split by a tab, CR LF line ends, maxval 255, then
		// two raw bytes.
		java.nio.file.Files.write(dir.resolve("t.pgm"), new byte[] {'P', '5', '\n', '2', '\t', '1', '\r', '\n', '2', '5', '5', '\r', '\n', 7, 9});
		assertArrayEquals(new double[] {7, 9}, samples(ImageIO.Read(path("t.pgm"))), 0);
	}

	@Test
	void convertAndDeleteKeepsAnImageConvertedOntoItself() throws IOException {
		ImageIO.Write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), path("c.png"), ImageIO.PNG);
		// Converting a PNG to PNG at the same path must not delete the file it has just written.
		new ImageFileConverter().ConvertAndDelete(path("c.png"), null, ImageIO.PNG);
		assertTrue(new File(path("c.png")).exists());
	}

	@Test
	void roundTripsCustomIntFloatDoubleTiff() throws IOException {
		BufferedImage[] images = {
				filled(ImageNew.Integer(2, 2, 1), -5, 0, 70000, Integer.MAX_VALUE),
				filled(ImageNew.Float(2, 2, 1), -1.5, 0, 0.25, 1e6),
				filled(ImageNew.Double(2, 2, 1), -1e-3, 0, Math.PI, 1e12)};
		int[] types = {DataBuffer.TYPE_INT, DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE};
		for (int i = 0; i < images.length; i++) {
			String p = path("custom" + i + ".tif");
			// These rasters have no standard BufferedImage type, so the JAI writer and reader are
			// used.
			ImageIO.WriteJAI(images[i], p, ImageIO.TIF);
			BufferedImage read = ImageIO.ReadJAI(p);
			assertEquals(BufferedImage.TYPE_CUSTOM, read.getType());
			// The read image must keep the data type as well as the values, including
			// Integer.MAX_VALUE and 1e12.
			assertEquals(types[i], read.getRaster().getDataBuffer().getDataType());
			assertArrayEquals(samples(images[i]), samples(read), 0);
		}
	}

	@Test
	void writesColourJpegAndIntLabelsAsSixteenBitPng() throws IOException {
		BufferedImage rgb = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
		// JPEG is lossy, so only the band count and the size are checked.
		ImageIO.Write(rgb, path("c.jpg"), ImageIO.JPG);
		BufferedImage jpg = ImageIO.Read(path("c.jpg"));
		assertEquals(3, jpg.getRaster().getNumBands());
		assertEquals(8, jpg.getWidth());
		// An int image whose values fit in 16 bits can be written as PNG.
		ImageIO.Write(filled(ImageNew.Integer(2, 1, 1), 7, 65535), path("l.png"), ImageIO.PNG);
		BufferedImage png = ImageIO.Read(path("l.png"));
		// The int labels 7 and 65535 fit in 16 bits, so they come back as an unsigned short image.
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, png.getType());
		assertArrayEquals(new double[] {7, 65535}, samples(png), 0);
	}

	@Test
	void labelsGoToPngUpTo65535AndToTiffAbove() throws IOException {
		String base = path("labels");
		BufferedImage few = filled(ImageNew.Integer(3, 1, 1), 0, 1, 65535);
		// The file name is the base plus an extension chosen by SaveLabels; here the largest
		// label, 65535, still fits PNG.
		ImageIO.SaveLabels(few, base);
		assertTrue(new File(base + ".png").exists());
		BufferedImage read = ImageIO.LoadLabels(base);
		assertEquals(DataBuffer.TYPE_INT, read.getRaster().getDataBuffer().getDataType());
		// getData is the int array behind the raster, three values for a 3×1 image.
		assertArrayEquals(new int[] {0, 1, 65535}, ((DataBufferInt) read.getRaster().getDataBuffer()).getData());

		BufferedImage many = filled(ImageNew.Integer(3, 1, 1), 0, 65536, 100000);
		// A largest label of 100000 does not fit in 16 bits, so the labels go to TIFF.
		ImageIO.SaveLabels(many, 100000, base);
		assertTrue(new File(base + ".tif").exists());
		assertFalse(new File(base + ".png").exists(), "the stale PNG is removed");
		assertArrayEquals(new int[] {0, 65536, 100000}, ((DataBufferInt) ImageIO.LoadLabels(base).getRaster().getDataBuffer()).getData());
	}

	@Test
	void tagStampsTheWrittenCopyOnly() throws IOException {
		BufferedImage black = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_GRAY);
		// The tag is static; the finally block resets it so that later writes in other tests are
		// not stamped.
		ImageIO.tag = 1;
		try {
			ImageIO.Write(black, path("t.png"), ImageIO.PNG);
		} finally {
			ImageIO.tag = 0;
		}
		// The image in memory stays black; only the written file carries the stamp.
		assertTrue(ImageTools.isBlack(black));
		assertFalse(ImageTools.isBlack(ImageIO.Read(path("t.png"))));
	}

	@Test
	void extensionAndTypeCodes() {
		// Extensions are matched without regard to case, and both TIFF spellings give the same
		// code.
		assertEquals(ImageIO.TIF, ImageIO.ExtensionToType("TIFF"));
		assertEquals(ImageIO.TIF, ImageIO.ExtensionToType("tif"));
		assertEquals(ImageIO.PNG, ImageIO.ExtensionToType("PNG"));
		assertEquals(ImageIO.JPG, ImageIO.ExtensionToType("jpeg"));
		assertEquals(-1, ImageIO.ExtensionToType("xyz"));
		// Code 6 is PNG and 8 is TIFF; code 1 has no extension.
		assertEquals("png", ImageIO.TypeToExtension(6));
		assertEquals("tif", ImageIO.TypeToExtension(8));
		assertNull(ImageIO.TypeToExtension(1));
		// For each of these six codes, extension and code convert back and forth unchanged.
		for (int code : new int[] {0, 3, 5, 6, 8, 13})
			assertEquals(code, ImageIO.ExtensionToType(ImageIO.TypeToExtension(code)));
	}

	@Test
	void failsOnMissingFileUnknownCodeAndMissingFolder() {
		BufferedImage im = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
		assertThrows(IOException.class, () -> ImageIO.Read(path("none.png")));
		assertThrows(IOException.class, () -> ImageIO.LoadLabels(path("none")));
		// Code 1 is not a format Write accepts.
		assertThrows(IllegalArgumentException.class, () -> ImageIO.Write(im, path("a.xyz"), 1));
		// A missing parent folder makes the write fail instead of being created.
		assertThrows(IOException.class, () -> ImageIO.Write(im, path("no/folder/a.png"), ImageIO.PNG));
		assertFalse(new File(path("no")).exists(), "Write creates no folder");
		// PNG cannot hold float data.
		assertThrows(IOException.class, () -> ImageIO.Write(ImageNew.Float(2, 2, 1), path("f.png"), ImageIO.PNG));
	}

	@Test
	void readsThroughImageJWithDepthConversionAndChannelsAsBands() throws IOException {
		BufferedImage gray = filled(new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY), 3, 250);
		ImageIO.Write(gray, path("g.png"), ImageIO.PNG);
		// The depth string chooses the conversion; "32-bit" gives float samples with the same
		// values.
		BufferedImage f = ImageIO.ReadWithImageJ(path("g.png"), "32-bit");
		assertEquals(DataBuffer.TYPE_FLOAT, f.getRaster().getDataBuffer().getDataType());
		assertArrayEquals(new double[] {3, 250}, samples(f), 0);
		assertThrows(IllegalArgumentException.class, () -> ImageIO.ReadWithImageJ(path("g.png"), "12-bit"));

		// A two-slice 16-bit stack, 2×1 pixels, saved with ImageJ as a TIFF stack.
		ij.ImageStack stack = new ij.ImageStack(2, 1);
		stack.addSlice(new ij.process.ShortProcessor(2, 1, new short[] {1, 2}, null));
		stack.addSlice(new ij.process.ShortProcessor(2, 1, new short[] {300, 400}, null));
		new ij.io.FileSaver(new ij.ImagePlus("s", stack)).saveAsTiffStack(path("s.tif"));
		// Each slice becomes one band, so pixel (1, 0) in band 1 is the second slice's 400.
		BufferedImage bands = ImageIO.ReadBioFormat(path("s.tif"));
		assertEquals(2, bands.getRaster().getNumBands());
		assertEquals(400, bands.getRaster().getSample(1, 0, 1));
	}
}
