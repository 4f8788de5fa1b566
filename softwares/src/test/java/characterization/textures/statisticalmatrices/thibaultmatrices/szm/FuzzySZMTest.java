/*
 * Tests fuzzy size-zone matrices and their features on a fixed 4x4 gray image and on tiny
 * hand-made images and volumes. Matrices are filled from given FuzzyZone lists, from a fuzzy
 * gray-level reduction, from crisp zones spread by a weighting function, or from an int volume.
 * They are then read through getMatrix, Feature and Features. Several tests run two objects that
 * differ in one setting and require equal features, so each pair must receive the same parameters.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.szm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import characterization.textures.statisticalmatrices.FuzzyZone;

import dv.DV;

import mathematics.functions.LinearFunctions;

import processing.reducer.FuzzyGLR;
import processing.reducer.LinearGLR;

class FuzzySZMTest
{
	/**
	 * The height is values.length/width, so values left past the last full row are not written.
	 */
	static BufferedImage Gray(int width, int... values)
	{
		BufferedImage image = new BufferedImage(width, values.length/width, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setPixels(0, 0, width, values.length/width, values);
		return image;
	}

	/**
	 * Its rows are 10 10 11 60, 10 12 60 60, 90 90 61 60 and 90 30 30 30.
	 */
	static final BufferedImage IMAGE = Gray(4, 10, 10, 11, 60, 10, 12, 60, 60, 90, 90, 61, 60, 90, 30, 30, 30);

	@Test
	void sizeZoneMatrixOfGivenFuzzyZones()
	{
		// The first zone adds 1.0 x 2 = 2 at [0][1], and the second adds 0.5 x 1 = 0.5 at [1][3].
		List<FuzzyZone> zones = Arrays.asList(new FuzzyZone(0, 0, 0, 0, 1, 1.0, 2), new FuzzyZone(1, 0, 1, 1, 3, 0.5, 1));
		FuzzySZMfeatures fszm = new FuzzySZMfeatures();
		// Mode -1 weights each zone by its counter and its probability: matrix[Color][Size].
		fszm.Compute(IMAGE, zones, -1);
		assertEquals(2, fszm.getMatrix()[0][1]);
		assertEquals(0.5, fszm.getMatrix()[1][3]);
		assertEquals(256, fszm.getMatrix().length);
		// SZE = sum(m/(s+1)^2)/sum(m)
		assertEquals((2/4. + 0.5/16)/2.5, fszm.Feature(0), 1e-12);
		// Mode -2 only weights by the probability.
		fszm.Compute(IMAGE, zones, -2);
		// Weighted by probability alone, the first zone now adds 1.0 instead of 2.
		assertEquals(1, fszm.getMatrix()[0][1]);
		// Mode 0 is rejected.
		assertThrows(IllegalArgumentException.class, () -> fszm.Compute(IMAGE, zones, 0));
	}

	@Test
	void fuzzyZonesOfAnImageGiveTheSameFeaturesWithOrWithoutMatrix()
	{
		FuzzySZMfeatures withmatrix = new FuzzySZMfeatures(), fromzones = new FuzzySZMfeatures();
		withmatrix.Parameters(-2, new FuzzyGLR(2, 8, LinearFunctions.DecreasingLinearFrom_01_N0(2)), -1, true);
		fromzones.Parameters(-2, new FuzzyGLR(2, 8, LinearFunctions.DecreasingLinearFrom_01_N0(2)), -1, true);
		// This object computes its features from the zones without filling the matrix, and the
		// loop below requires its results to match the other object's within 1e-9.
		fromzones.FillMatrix = false;
		withmatrix.Compute(IMAGE, null, -1, 1);
		fromzones.Compute(IMAGE, null, -1, 1);
		// A positive first feature rules out a match between two empty results.
		assertTrue(withmatrix.Feature(0) > 0);
		for (int i = 0; i < 16; i++) assertEquals(withmatrix.Feature(i), fromzones.Feature(i), 1e-9, "feature " + i);
		assertTrue(withmatrix.FeaturesNames()[0].startsWith("FuzzySZM_Un_FuzzyGLR"));
	}

	@Test
	void crispZonesSpreadByAWeightingFunction()
	{
		FuzzySZM fszm = new FuzzySZM();
		// Two levels, 4-connexity: a zone of 4 pixels at level 1, a zone of 2 at level 2.
		BufferedImage image = Gray(3, 0, 0, 0, 255, 255, 0);
		// Without fixed size, the column is the zone size itself: size 4 goes in column 4 and size
		// 2 in column 2.
		fszm.FillMatrix(image, null, false, 1, new LinearGLR(), 2, -1, LinearFunctions.DecreasingLinearFrom_01_N0(1), 0, false, 1);
		assertArrayEquals(new double[]{0, 0, 0, 0, 1}, fszm.getMatrix()[0]);
		assertArrayEquals(new double[]{0, 0, 1, 0, 0}, fszm.getMatrix()[1]);
		// Fixed size, 2 columns: size 4 in column 1, size 2 in column 0. Radius 1: weight 1-d/2
		// for the neighbouring cells at distance d.
		fszm.FillMatrix(image, null, true, 2, new LinearGLR(), 2, -1, LinearFunctions.DecreasingLinearFrom_01_N0(1), 1, false, 1);
		// A diagonal cell lies sqrt(2) away, giving weight 1 - sqrt(2)/2, about 0.29. [0][0] gets
		// 1/2 from each zone at distance 1, while [0][1] gets its own 1 plus the diagonal weight
		// from the zone at [1][0].
		double diagonal = 1 - Math.sqrt(2)/2;
		assertArrayEquals(new double[]{1, 1 + diagonal}, fszm.getMatrix()[0], 1e-12);
		assertArrayEquals(new double[]{1 + diagonal, 1}, fszm.getMatrix()[1], 1e-12);
	}

	@Test
	void multiFuzzySZMKeepsItsFuzzyStep()
	{
		MultiFuzzySZM multi = new MultiFuzzySZM();
		// Levels 1, 3 and 5 run from 1 to 5 by steps of 2, with one weight per level in the array.
		multi.Parameters(1, 5, 2, -2, -1, true, new double[]{1, 1, 1});
		multi.Compute(IMAGE, null, -1, 1);
		// Cloned so the reference does not change if the later calls refill the returned array.
		double[] before = multi.Features().clone();
		// The multi-resolution form no longer overwrites the fuzzy step (1, 3, 5).
		multi.Compute(IMAGE, null, false, 1, new LinearGLR(), -1, LinearFunctions.DecreasingLinearFrom_01_N0(1), 0, true, 1);
		// This call uses the first call's settings again, so its features must match the ones from
		// before the other call.
		multi.Compute(IMAGE, null, -1, 1);
		assertArrayEquals(before, multi.Features(), 1e-12);
	}

	@Test
	void multiFuzzySZMWeightsTheLevelsOfItsZoneList()
	{
		// Levels 3 and 1 weighted 1 and 0 give the features of level 3 alone.
		MultiFuzzySZM weighted = new MultiFuzzySZM(), alone = new MultiFuzzySZM();
		weighted.Parameters(1, 3, 2, -1, 0, true, new double[]{0, 1});
		// A single level, from 3 to 3, weighted 1.
		alone.Parameters(3, 3, 2, -1, 0, true, new double[]{1});
		weighted.Compute(IMAGE, null, 0, 1);
		alone.Compute(IMAGE, null, 0, 1);
		assertArrayEquals(alone.Features(), weighted.Features(), 1e-12);
	}

	@Test
	void sizeZoneMatrixOfAnIntVolume()
	{
		// 3x2x2 voxels, 2 levels: 2^30 on x = 0 (level 2, a zone of 4), 0 elsewhere (level 1, 8).
		int[] voxels = new int[12];
		// With x varying fastest in a 3-wide volume, indices 0, 3, 6 and 9 are the x = 0 voxel of
		// each row.
		for (int i = 0; i < 12; i += 3) voxels[i] = 1 << 30;
		SizeZoneMatrix szm = new SizeZoneMatrix();
		szm.FillMatrix(new DV(3, 2, 2, voxels), 2, 1, new LinearGLR(), -1, true);
		// Row 0, column 8 counts the eight zero voxels as one zone, and row 1, column 4 counts the
		// four 2^30 voxels.
		assertEquals(1, szm.getMatrix()[0][8]);
		assertEquals(1, szm.getMatrix()[1][4]);
	}
}
