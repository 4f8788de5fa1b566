package softwares.kcb;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;

import displays.Display;
import images.ImageIO;

class KCB_ColorimetryTest {

	/**
	 * Three pure red markers on the corners of a square (100..200); outside it the blue, green and red patches
	 * on the left, the yellow one on the right and six reddish squares along the line below.
	 */
	@Test
	void patchesOutlined() throws Exception {
		BufferedImage im = new BufferedImage(320, 320, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE); g.fillRect(0, 0, 320, 320);
		g.setColor(new Color(0, 0, 200)); g.fillRect(70, 85, 30, 30);
		g.setColor(new Color(0, 200, 0)); g.fillRect(70, 135, 30, 30);
		g.setColor(new Color(200, 0, 0)); g.fillRect(70, 185, 30, 30);
		for (int x : new int[] {72, 97, 125, 151, 180, 206}) g.fillRect(x - 9, 231, 19, 19);
		g.setColor(new Color(220, 220, 0)); g.fillRect(200, 185, 30, 30);
		// The markers sit on three corners of the square: top left, top right and bottom left.
		im.setRGB(100, 100, 0xFF0000); im.setRGB(200, 100, 0xFF0000); im.setRGB(100, 200, 0xFF0000);
		KCB_Colorimetry k = new KCB_Colorimetry();
		BufferedImage[] shown = new BufferedImage[1];
		k.display = new Display() { public void Image(BufferedImage i, String t, double z) { shown[0] = i; } };
		// Segmentation writes this file into the working directory, and the finally block removes
		// it.
		File out = new File("Shoot5_0 .png");
		try {
			k.Segmentation(im, 1);
			BufferedImage res = ImageIO.Read(out.getPath());
			// The display gets the input image object itself.
			assertSame(im, shown[0]);
			// Cyan outlines inside blue, green, red, yellow, the line squares and their copy shifted 42 rows down.
			for (int[] p : new int[][] {{76, 100}, {76, 150}, {76, 200}, {206, 200}, {69, 240}, {69, 282}})
				assertEquals(0x00FFFF, res.getRGB(p[0], p[1]) & 0xFFFFFF, p[0] + "," + p[1]);
			// The centre of the blue patch keeps its colour, since only the outline is redrawn.
			assertEquals(0x0000C8, res.getRGB(85, 100) & 0xFFFFFF);
			// The white inside the marker square stays untouched.
			assertEquals(0xFFFFFF, res.getRGB(150, 150) & 0xFFFFFF);
		} finally {
			out.delete();
		}
	}

	/** The same pattern without the fourth square of the line: its seed finds no reddish pixel. */
	@Test
	void lineWithAMissingSquare() throws Exception {
		BufferedImage im = new BufferedImage(320, 320, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE); g.fillRect(0, 0, 320, 320);
		g.setColor(new Color(0, 0, 200)); g.fillRect(70, 85, 30, 30);
		g.setColor(new Color(0, 200, 0)); g.fillRect(70, 135, 30, 30);
		g.setColor(new Color(200, 0, 0)); g.fillRect(70, 185, 30, 30);
		for (int x : new int[] {72, 97, 125, 180, 206}) g.fillRect(x - 9, 231, 19, 19);
		g.setColor(new Color(220, 220, 0)); g.fillRect(200, 185, 30, 30);
		im.setRGB(100, 100, 0xFF0000); im.setRGB(200, 100, 0xFF0000); im.setRGB(100, 200, 0xFF0000);
		KCB_Colorimetry k = new KCB_Colorimetry();
		k.display = new Display() { public void Image(BufferedImage i, String t, double z) {} };
		try {
			k.Segmentation(im, 1);
			// The outlines are drawn into the input image itself.
			assertEquals(0x00FFFF, im.getRGB(69, 240) & 0xFFFFFF);
			// Where the fourth square would be, nothing is outlined.
			assertEquals(0xFFFFFF, im.getRGB(151, 240) & 0xFFFFFF);
		} finally {
			new File("Shoot5_0 .png").delete();
		}
	}

	@Test
	void markersInAnUnknownLayout() {
		BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_3BYTE_BGR);
		// These markers take top left, top right and bottom right. The segmentation rejects that
		// layout.
		im.setRGB(5, 5, 0xFF0000); im.setRGB(15, 5, 0xFF0000); im.setRGB(15, 15, 0xFF0000);
		assertThrows(IllegalStateException.class, () -> new KCB_Colorimetry().Segmentation(im, 1));
	}
}
