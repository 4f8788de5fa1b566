/*
 * Tests the granulometry features on a bright disk of radius 6, its inverse, and a uniform 16-bit
 * image. The pattern spectrum must peak at the order that removes the disk and start with the
 * granulometry values in reverse order. Area granulometries must drop between the areas that keep
 * and remove the disk. Their FastCompute after PreCompute must match Compute. Integrals of the
 * 16-bit image must hold more than the int range.
 */
package morphology.granulometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import characterization.ComputableFeatures;
import characterization.PreComputable;
import morphology.levelings.FlatLeveling;

class GranulometryTest {

	/** A bright disk of radius 6 on a dark background. */
	private static BufferedImage Disk() {
		BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY);
		// The background is 10 rather than 0, so the disk is a contrast of 190.
		for(int y=0; y<40; y++) for(int x=0; x<40; x++) im.getRaster().setSample(x, y, 0, Math.hypot(x-20, y-20)<=6 ? 200 : 10);
		return im;
	}

	/** A bright 16-bit image whose intensity sum passes the int limit. */
	private static BufferedImage Bright16() {
		BufferedImage im = new BufferedImage(200, 200, BufferedImage.TYPE_USHORT_GRAY);
		// 60000 on 200x200 pixels sums to 2,400,000,000, above the int limit of 2,147,483,647.
		for(int y=0; y<200; y++) for(int x=0; x<200; x++) im.getRaster().setSample(x, y, 0, 60000);
		return im;
	}

	@Test
	void patternSpectrumOfADisk() {
		PatternSpectrum ps = new PatternSpectrum();
		// Orders 1 to 13 by 2 give 7 orders: 1, 3, 5, 7, 9, 11, 13.
		ps.Parameters(1, 13, 2, 0, -2);
		ps.Compute(Disk(), null, -1, 1);
		double[] f = ps.Features();
		String[] names = ps.FeaturesNames();
		assertEquals(names.length, f.length);
		// The disk vanishes at the first opening larger than it, and no dark structure exists.
		int at7 = Arrays.asList(names).indexOf("PS_Gran_1_13_2_-2_07");
		// Only the first 14 features are checked for the single peak at order 7.
		for(int i=0; i<14; i++) {
			if(i==at7) assertTrue(0.5 < f[i]);
			else assertTrue(Math.abs(f[i]) < 0.05, names[i]);
		}
		assertEquals(f[at7], f[14], 0.05);
	}

	@Test
	void areaGranulometriesThenKill() {
		GranulometryArea gran = new GranulometryArea();
		// Areas 1 to 200 by 50 give 1, 51, 101 and 151, so feature 3 is the area of 151.
		gran.Parameters(1, 200, 50, null, -1);
		gran.Compute(Disk(), null, -1, 1);
		// The disk (113 pixels) is kept by the area opening of 101 and removed by that of 151.
		assertTrue(0.5 < gran.Features()[3], Arrays.toString(gran.Features()));
		assertDoesNotThrow(gran::Kill);

		PatternSpectrumArea psa = new PatternSpectrumArea();
		psa.Parameters(1, 200, 50, new FlatLeveling(), -1);
		psa.Compute(Disk(), null, -1, 1);
		assertEquals(psa.FeaturesNames().length, psa.Features().length);
		assertDoesNotThrow(psa::Kill);
	}

	@Test
	void precomputedAreaAntiGranulometryIsLeveledAsComputed() {
		BufferedImage im = Disk();
		// A dark pixel gives the anti-granulometry, built on closings, something to fill.
		im.getRaster().setSample(5, 5, 0, 0);
		AntiGranulometryArea area = new AntiGranulometryArea();
		area.Parameters(1, 200, 50, new FlatLeveling(), -1);
		area.Compute(im, null, -1, 1);
		// Copied so that the later comparison is against the Compute values even if Features hands
		// back a shared array.
		double[] f = area.Features().clone();
		area.PreCompute(im, 1);
		// The window 0,0 to 39,39 is the whole 40x40 image, so it must reproduce the full Compute.
		area.FastCompute(0, 0, 39, 39);
		assertArrayEquals(f, area.Features());
	}

	@Test
	void topHatAntiGranulometryOfADarkDisk() {
		BufferedImage im = Disk();
		// 210 minus the level turns the disk to 10 and the background to 200.
		for(int y=0; y<40; y++) for(int x=0; x<40; x++) im.getRaster().setSample(x, y, 0, 210-im.getRaster().getSample(x, y, 0));
		AntiGranulometryTopHat top = new AntiGranulometryTopHat();
		top.Process(im, 1, 13, 2, null, -1, 1);
		// The dark disk (113 pixels, 190 deep) is filled by the closing of radius 7.
		assertEquals(113*190, top.getIntegral()[4]);
	}

	@Test
	void topHatAntiGranulometryIntegralPassesTheIntLimit() {
		AntiGranulometryTopHat top = new AntiGranulometryTopHat();
		top.Process(Bright16(), 1, 1, 1, null, -1, 1);
		// The long literal 60000L keeps the expected product from overflowing.
		assertEquals(60000L*200*200, top.getIntegral()[0]);
	}

	@Test
	void topHatGranulometryIntegralPassesTheIntLimit() {
		GranulometryTopHat top = new GranulometryTopHat();
		top.Process(Bright16(), 1, 1, 1, null, -1, 1);
		assertEquals(60000L*200*200, top.getIntegral()[0]);
	}

	/** Both Compute and FastCompute of the bright 16-bit image give the first integral past the int limit. */
	private static <A extends ComputableFeatures & PreComputable> void AssertAreaIntegralPassesTheIntLimit(A area, Supplier<long[]> integral) {
		area.Parameters(1, 1, 1, null, -1);
		area.Compute(Bright16(), null, -1, 1);
		assertEquals(60000L*200*200, integral.get()[0]);
		area.PreCompute(Bright16(), 1);
		area.FastCompute(0, 0, 199, 199);
		assertEquals(60000L*200*200, integral.get()[0]);
	}

	@Test
	void areaGranulometryIntegralPassesTheIntLimit() {
		GranulometryArea area = new GranulometryArea();
		AssertAreaIntegralPassesTheIntLimit(area, area::getIntegral);
	}

	@Test
	void areaAntiGranulometryIntegralPassesTheIntLimit() {
		AntiGranulometryArea area = new AntiGranulometryArea();
		AssertAreaIntegralPassesTheIntLimit(area, area::getIntegral);
	}

	@Test
	void patternSpectrumUsesTheGivenStructuringElement() {
		PatternSpectrum ps = new PatternSpectrum();
		ps.Parameters(1, 13, 2, 0, -1);
		ps.Compute(Disk(), null, -1, 1);
		Granulometry gran = new Granulometry();
		gran.Parameters(1, 13, 2, 0, -1);
		gran.Compute(Disk(), null, -1, 1);
		// The spectrum starts with the granulometry values, largest order first.
		for(int i=0; i<7; i++) assertEquals(gran.Features()[i], ps.Features()[6-i]);
		assertEquals("PS_Gran_1_13_2_-1_13", ps.FeaturesNames()[0]);
	}

	@Test
	void multiSEParameterLayouts() {
		// A single structuring element in the list is refused by GranulometryMultiSE with
		// IllegalArgumentException, while PatternSpectrumMultiSE2 below takes two.
		assertThrows(IllegalArgumentException.class, () -> new GranulometryMultiSE().Parameters(1, 7, 2, null, 0, 1, Arrays.asList(-3)));
		PatternSpectrumMultiSE2 ps2 = new PatternSpectrumMultiSE2();
		ps2.Parameters(1, 5, 2, new FlatLeveling(), 0, 1, Arrays.asList(-3, -4));
		ps2.Compute(Disk(), null, 0, 1);
		assertEquals(ps2.FeaturesNames().length, ps2.Features().length);
		assertDoesNotThrow(ps2::Kill);
	}
}
