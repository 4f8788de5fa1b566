package characterization.textures.statisticalmatrices;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.glm.GlglmFeatures;
import characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM;
import characterization.textures.statisticalmatrices.thibaultmatrices.czm.GlczmFeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.MultiDZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.glglzm.GlglzmFeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.glglzm.MGlglzm;
import characterization.textures.statisticalmatrices.thibaultmatrices.pm.GlpmFeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.pm.MGlpm;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import mathematics.functions.LinearFunctions;

import morphology.StructuringElement;

import processing.reducer.LinearGLR;

class MatrixFamiliesTest
{
	static BufferedImage Gray(int width, int... values)
	{
		BufferedImage image = new BufferedImage(width, values.length/width, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setPixels(0, 0, width, values.length/width, values);
		return image;
	}

	/** Two levels, 4-connexity: a zone of 4 pixels at level 1 and a zone of 2 pixels at level 2. */
	static final BufferedImage ZONES = Gray(3, 0, 0, 0, 255, 255, 0);

	/** A horizontal bar of 5 pixels (200) and a vertical bar of 3 pixels (100) on a 0 background. */
	static BufferedImage Bars()
	{
		BufferedImage image = new BufferedImage(9, 7, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 1; x <= 5; x++) image.getRaster().setSample(x, 1, 0, 200);
		for (int y = 3; y <= 5; y++) image.getRaster().setSample(7, y, 0, 100);
		return image;
	}

	@Test
	void sizeZoneFeatures()
	{
		SZMfeatures szm = new SZMfeatures();
		szm.Compute(ZONES, null, 2, 1, new LinearGLR(), -1, false);
		assertEquals((1/25. + 1/9.)/2, szm.Feature(0), 1e-12);	// SZE
		assertEquals((25 + 9)/2., szm.Feature(1), 1e-12);		// LZE
		// A flat image has the same zones at every level of the multi-resolution matrix.
		BufferedImage flat = Gray(4, new int[16]);
		MultiSZM multi = new MultiSZM();
		multi.Parameters(1, new LinearGLR(), -1, true);
		multi.Compute(flat, null, -1, 1);
		szm.Compute(flat, null, 2, 1, new LinearGLR(), -1, true);
		assertEquals(szm.Feature(0), multi.Feature(0), 1e-12);
		assertEquals(szm.Feature(1), multi.Feature(1), 1e-12);
	}

	@Test
	void distanceZoneFeatures()
	{
		DZMfeatures dzm = new DZMfeatures();
		dzm.Parameters(2, 1, new StructuringElement(3, StructuringElement.MONTANARI), true, false, new LinearGLR(), 0, true);
		dzm.Compute(Bars(), null, 0, 1);
		// Each bar is 1 pixel away from the background at its centre: rows 100 -> 1, 200 -> 2.
		assertArrayEquals(new double[]{0, 1}, dzm.getMatrix()[0]);
		assertArrayEquals(new double[]{0, 1}, dzm.getMatrix()[1]);
		// Count-weighted spreads: levels 1 and 2 around 1.5, one distance.
		assertEquals(0.5, dzm.Feature(13), 1e-12);
		assertEquals(0, dzm.Feature(14), 1e-12);
		MultiDZM multi = new MultiDZM();
		multi.Parameters(1, new StructuringElement(3, StructuringElement.MONTANARI), true, false, new LinearGLR(), 0, true);
		multi.Compute(Bars(), null, 0, 1);
		assertEquals(16, multi.Features().length);
		assertFalse(Double.isNaN(multi.Feature(0)));
	}

	@Test
	void geodesicLengthZoneFeatures()
	{
		GlglzmFeatures glglzm = new GlglzmFeatures();
		glglzm.Compute(Bars(), null, 2, 1, false, new LinearGLR(), null, 0, true, new StructuringElement(3, StructuringElement.MONTANARI), 1);
		// Rows: levels (100 -> 1, 200 -> 2); columns: geodesic length + 1.
		assertEquals(1, glglzm.getMatrix()[0][3]);
		assertEquals(1, glglzm.getMatrix()[1][5]);
		MGlglzm multi = new MGlglzm();
		multi.Compute(Bars(), null, 1, false, new LinearGLR(), null, 0, true, new StructuringElement(3, StructuringElement.MONTANARI), 1);
		assertFalse(Double.isNaN(multi.Feature(0)));
		// The feature named ZPC is the zone percentage: 2 zones over the column weights 4 and 6.
		assertEquals(0.2, multi.Feature(java.util.Arrays.asList(multi.FeaturesNames()).indexOf("ZPC")), 1e-9);
		// Fewer columns than the 16 lengths asked for.
		glglzm.Compute(Bars(), null, 2, 16, false, new LinearGLR(), null, 0, true, new StructuringElement(3, StructuringElement.MONTANARI), 1);
		assertEquals("1.0 \n1.0 \n", glglzm.toString());
	}

	@Test
	void cooccurrenceZoneGapLengthAndPolarFeatures()
	{
		GlczmFeatures glczm = new GlczmFeatures(2);
		glczm.Compute(ZONES, new LinearGLR(), -1, false);
		assertEquals(glczm.FeaturesNames().length, glczm.Features().length);
		assertFalse(Double.isNaN(glczm.Feature(0)));
		// SRHGLE over both pairs, [0][1] and [1][0]: (1/4 + 4)/2.
		assertEquals(2.125, glczm.Feature(8), 1e-12);
		// Gaps between two pixels of the same level along x.
		GlglmFeatures glglm = new GlglmFeatures();
		glglm.Compute(Gray(5, 0, 255, 255, 0, 0), new LinearGLR(), 2, -1, 1, 0);
		assertFalse(Double.isNaN(glglm.Feature(0)));
		GlpmFeatures glpm = new GlpmFeatures();
		glpm.Compute(Bars(), null, 2, 3, false, new LinearGLR(), null, -1, 1);
		assertFalse(Double.isNaN(glpm.Feature(0)));
		// Unweighted, only the 27 pixels of the three top rows under the mask are counted.
		BufferedImage mask = new BufferedImage(9, 7, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) mask.getRaster().setSample(x, y, 0, 255);
		glpm.Compute(Bars(), mask, 2, 3, false, new LinearGLR(), null, -1, 1);
		double sum = 0;
		for (double[] row : glpm.getMatrix()) for (double v : row) sum += v;
		assertEquals(27, sum);
		MGlpm mglpm = new MGlpm();
		mglpm.Parameters(3, false, new LinearGLR(), null, -1, 1);
		mglpm.Compute(Bars(), null, -1, 1);
		assertFalse(Double.isNaN(mglpm.Feature(0)));
	}

	@Test
	void haralickOfACheckerboard()
	{
		BufferedImage board = Gray(4, 9, 255, 9, 255, 255, 9, 255, 9, 9, 255, 9, 255, 255, 9, 255, 9);
		Haralick haralick = new Haralick();
		// Horizontal neighbours always differ by one level: contrast 1.
		haralick.Compute(board, null, new LinearGLR(), 2, 0, 1, 0);
		assertEquals(1, haralick.Feature(2), 1e-12);
		// Diagonal neighbours are equal: contrast 0.
		haralick.Compute(board, null, new LinearGLR(), 2, 0, 1, 1);
		assertEquals(0, haralick.Feature(2), 1e-12);
		haralick.Parameters(new LinearGLR(), 2, 0);
		haralick.Compute(board, (BufferedImage) null, 0, 1);
		assertEquals(haralick.FeaturesNames().length, haralick.Features().length);
	}

	@Test
	void haralickCorrelationDifferencesAndNormalisationOverDirections()
	{
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
		java.util.Random random = new java.util.Random(1);
		for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.getRaster().setSample(x, y, 0, 1 + random.nextInt(255));
		Haralick haralick = new Haralick();
		haralick.Compute(image, null, new LinearGLR(), 8, 0, 1, 0);
		// Reference values computed with numpy from this matrix: correlation over sigma_x*sigma_y,
		// variance and entropy of the differences over all |i-j| from 0 to 7.
		assertEquals(-0.005011634150707008, haralick.Feature(3), 1e-12);
		assertEquals(2.8558333333333334, haralick.Feature(10), 1e-12);
		assertEquals(1.8786940482191739, haralick.Feature(11), 1e-12);
		// With the 4 default directions the matrix is still a distribution.
		haralick.Compute(image, null, new LinearGLR(), 8, 0, new int[]{-1, 0, 1, 1}, new int[]{1, 1, 1, 0});
		double sum = 0;
		for (double[] row : haralick.getMatrix()) for (double v : row) sum += v;
		assertEquals(1, sum, 1e-12);
		// So is the fuzzy matrix of the same image in 16 bits.
		BufferedImage image16 = new BufferedImage(16, 16, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image16.getRaster().setSample(x, y, 0, image.getRaster().getSample(x, y, 0) << 8);
		haralick.Compute(image16, new LinearGLR(), 8, 0, 1, 0, LinearFunctions.DecreasingLinearFrom_01_N0(1), 1);
		sum = 0;
		for (double[] row : haralick.getMatrix()) for (double v : row) sum += v;
		assertEquals(1, sum, 1e-12);
	}

	@Test
	void fuzzyReducedCooccurrenceRefuses16BitLevels()
	{
		// The fuzzy reducer keeps 8-bit levels only: 16 bits are refused, not sized 65536 by 65536.
		processing.reducer.FuzzyGLR fuzzy = new processing.reducer.FuzzyGLR(1, 8, LinearFunctions.DecreasingLinearFrom_01_N0(1));
		Haralick haralick = new Haralick();
		assertThrows(IllegalArgumentException.class, () -> haralick.Fill(new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY), null, fuzzy, 8, 0, 1, 0));
		assertThrows(IllegalArgumentException.class, () -> haralick.Fill(new dv.DV(4, 4, 2, 1, dv.DV.TYPE_SHORT_GRAY), fuzzy, 8, 0, 1, 0, 0));
	}

	@Test
	void multiFuzzyRunLengthsKeepTheirFuzzyStep()
	{
		// Levels 1 and 2 only, so that every resolution of the multi-resolution form keeps them.
		BufferedImage image = Gray(4, 1, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 1, 1, 1, 1, 2);
		MultiFuzzyRLM multi = new MultiFuzzyRLM();
		multi.Parameters(1, 5, 2, -2, 0, new double[]{1, 1, 1});
		multi.Compute(image, null, 0, 1);
		double[] before = multi.Features().clone();
		multi.Compute(image, false, 1, new processing.reducer.FuzzyGLR(1, 8, LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, LinearFunctions.DecreasingLinearFrom_01_N0(1), 0, true, 1);
		multi.Compute(image, null, 0, 1);
		assertArrayEquals(before, multi.Features(), 1e-12);
	}
}
