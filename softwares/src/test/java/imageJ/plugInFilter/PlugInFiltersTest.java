/*
 * Runs ImageJ plugin filters on BufferedImages through IJInterfacor, once as a chain of an FFT
 * band-pass and a maximum entropy threshold and once as a filter that accepts only 16-bit images.
 * The chain must turn a bright disc on a faint textured background into a byte mask, and a filter
 * whose setup rejects the image type must leave the pixels unchanged.
 */
package imageJ.plugInFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import imageJ.IJInterfacor;

/** Band-pass then maximum entropy threshold, chained through IJInterfacor as NucleiSegmentation does. */
class PlugInFiltersTest {

	@Test
	void segmentsABrightSpot() {
		BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
		// The background is 20 plus a texture from 0 to 4; pixels within squared distance 25 of
		// (16, 16) get 150 more, making a disc of radius 5.
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				im.getRaster().setSample(x, y, 0, 20 + ((x * 7 + y * 3) % 5) + ((x - 16) * (x - 16) + (y - 16) * (y - 16) < 25 ? 150 : 0));
		// The band-pass output feeds the threshold, whose result is the returned mask.
		BufferedImage mask = IJInterfacor.PluginFilterInterfacor(List.<PlugInFilter>of(new FFT_Filter_TiTi(), new Entropy_Threshold()), im);
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, mask.getType());
		// The disc centre is foreground; (2, 2) and (29, 30) lie far outside the disc and are
		// background.
		assertEquals(255, mask.getRaster().getSample(16, 16, 0));
		assertEquals(0, mask.getRaster().getSample(2, 2, 0));
		assertEquals(0, mask.getRaster().getSample(29, 30, 0));
	}

	@Test
	void runsAFilterOnlyOnTheTypesItsSetupAccepts() {
		PlugInFilter invert16 = new PlugInFilter() {
			// Accepts only 16-bit images; "about" ends the setup at once.
			public int setup(String arg, ImagePlus imp) { return arg.equals("about") ? DONE : DOES_16; }
			public void run(ImageProcessor ip) { ip.invert(); }
		};
		BufferedImage im = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
		// The image is 8-bit, so invert never runs and the 0 pixel stays 0 instead of becoming
		// 255; the single-filter and list overloads must agree.
		assertEquals(0, IJInterfacor.PluginFilterInterfacor(invert16, im).getRaster().getSample(0, 0, 0));
		assertEquals(0, IJInterfacor.PluginFilterInterfacor(List.of(invert16), im).getRaster().getSample(0, 0, 0));
	}
}
