package imageJ.plugInFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import ij.plugin.filter.PlugInFilter;
import imageJ.IJInterfacor;

/** Band-pass then maximum entropy threshold, chained through IJInterfacor as NucleiSegmentation does. */
class PlugInFiltersTest {

	@Test
	void segmentsABrightSpot() {
		BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				im.getRaster().setSample(x, y, 0, 20 + ((x * 7 + y * 3) % 5) + ((x - 16) * (x - 16) + (y - 16) * (y - 16) < 25 ? 150 : 0));
		BufferedImage mask = IJInterfacor.PluginFilterInterfacor(List.<PlugInFilter>of(new FFT_Filter_TiTi(), new Entropy_Threshold()), im);
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, mask.getType());
		assertEquals(255, mask.getRaster().getSample(16, 16, 0));
		assertEquals(0, mask.getRaster().getSample(2, 2, 0));
		assertEquals(0, mask.getRaster().getSample(29, 30, 0));
	}
}
