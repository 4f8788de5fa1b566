/*
 * Checks the run-length features, where a matrix of runs by reduced level (row) and run length
 * (column, length 1 first) is filled and features are read from it. Expected matrices and features
 * are counted by hand on tiny images. Other checks compare two routes that must agree: a
 * precomputed image against a cropped tile, a reused object against a fresh one, and a mask
 * against forbidden pixels.
 */
package characterization.textures.statisticalmatrices.rlm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import dv.DV;

import mathematics.functions.LinearFunctions;

import processing.reducer.FuzzyGLR;
import processing.reducer.LinearGLR;

class RLMfeaturesTest
{
	static BufferedImage Gray(int width, int... values)
	{
		BufferedImage image = new BufferedImage(width, values.length/width, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setPixels(0, 0, width, values.length/width, values);
		return image;
	}

	@Test
	void runLengthFeaturesOfKnownRuns()
	{
		// Two levels after reduction; horizontal runs: level 1 {2,1,1}, level 2 {2,1,1}.
		RLMfeatures rlm = new RLMfeatures();
		rlm.setDirection(1, 0);
		rlm.Compute(Gray(4, 0, 0, 255, 255, 0, 255, 0, 255), null, 2, new LinearGLR(), -1, 1);
		assertArrayEquals(new double[]{2, 1}, rlm.getMatrix()[0]);
		assertArrayEquals(new double[]{2, 1}, rlm.getMatrix()[1]);
		double[] f = rlm.Features();
		// With N = 6 runs over 8 pixels: SRE = 2·(2 + 1/4)/6, LRE = 2·(2 + 4)/6, GLNU = (3² +
		// 3²)/6, RLNU = (4² + 2²)/6, RP = 6/8. LGLRE and HGLRE weight the levels as 1 and 2,
		// giving (3 + 3/4)/6 and (3 + 12)/6.
		assertEquals(0.75, f[0], 1e-12);	// SRE
		assertEquals(2, f[1], 1e-12);		// LRE
		assertEquals(3, f[2], 1e-12);		// GLNU
		assertEquals(20/6., f[3], 1e-12);	// RLNU
		assertEquals(0.75, f[4], 1e-12);	// RP
		assertEquals(0.625, f[5], 1e-12);	// LGLRE
		assertEquals(2.5, f[6], 1e-12);		// HGLRE
		assertEquals(0.5, f[11], 1e-12);	// VAR1: levels 0 and 1, three runs each
		assertEquals(Math.sqrt(2)/3, f[12], 1e-12);	// VAR2: columns 0 (4 runs) and 1 (2 runs)
	}

	@Test
	void fourDirectionsAreAveragedAndMatricesReused()
	{
		RLMfeatures rlm = new RLMfeatures();
		rlm.Parameters(2, new LinearGLR(), -1);
		BufferedImage flat = Gray(3, 7, 7, 7, 7, 7, 7, 7, 7, 7);
		rlm.Compute(flat, null, -1, 1);
		// Lengths 1, 2, 3: (0+2+0+2, 0+2+0+2, 3+1+3+1)/4.
		assertArrayEquals(new double[]{1, 1, 2}, rlm.getMatrix()[0]);
		// The features are cloned so that the second Compute cannot hand back the same array;
		// equal values show the matrix from the previous call is not added to.
		double[] first = rlm.Features().clone();
		rlm.Compute(flat, null, -1, 1);
		assertArrayEquals(first, rlm.Features());
		// A mask keeps only its pixels: the left column gives one vertical run of 3 and, in each
		// of the three other directions, three runs of 1.
		rlm.Compute(flat, Gray(3, 1, 0, 0, 1, 0, 0, 1, 0, 0), -1, 1);
		// Nine runs of 1 and one run of 3, spread over the four directions, give 9/4 and 1/4.
		assertArrayEquals(new double[]{2.25, 0, 0.25}, rlm.getMatrix()[0]);
	}

	@Test
	void fastComputeOnATileEqualsComputeOnTheTile()
	{
		BufferedImage image = Gray(4, 0, 0, 255, 255, 0, 255, 0, 255, 255, 255, 255, 0);
		RLMfeatures pc = new RLMfeatures(), tile = new RLMfeatures();
		pc.Parameters(2, new LinearGLR(), -1);
		// FastCompute needs this PreCompute first; on an object without it, FastCompute throws an
		// Error, as checked below.
		pc.PreCompute(image, 1);
		// Read as the inclusive corners (1,0) and (3,1), these cover columns 1 to 3 and rows 0 to
		// 1, the six pixels of the tile built next.
		pc.FastCompute(1, 0, 3, 1);
		tile.Compute(Gray(3, 0, 255, 255, 255, 0, 255), null, 2, new LinearGLR(), -1, 1);
		assertArrayEquals(tile.Features(), pc.Features(), 1e-12);
	}

	@Test
	void namesParametersAndErrors()
	{
		RLMfeatures rlm = new RLMfeatures();
		// Names are available right after the construction, before any reducer is known.
		assertEquals("RLM_SRE", rlm.FeaturesNames()[0]);
		// The feature array already has its 13 entries before any Compute.
		assertEquals(13, rlm.Features().length);
		assertThrows(IllegalArgumentException.class, () -> rlm.Compute(Gray(1, 0), null, -1, 1));
		assertThrows(Error.class, () -> rlm.FastCompute(0, 0, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> rlm.Parameters(2, new LinearGLR(), -1, 1));
		// The names follow the parameters: VAR2 gets a suffix, and the forbidden value 0 given
		// here is read back.
		rlm.Parameters(4, new LinearGLR(), 0);
		assertTrue(rlm.FeaturesNames()[12].startsWith("RLM_VAR2_"));
		assertEquals(0, rlm.ForbiddenValue());
		// Non dyadic number of levels.
		assertThrows(IllegalArgumentException.class, () -> rlm.Compute(Gray(1, 0), null, 3, new LinearGLR(), -1, 1));
	}

	@Test
	void multiRLMOfAFlatImageHasTheRunLengthsOfEachLevel()
	{
		BufferedImage flat = Gray(4, new int[16]);
		MultiRLM multi = new MultiRLM();
		multi.Parameters(new LinearGLR(), -1);
		multi.Compute(flat, null, -1, 1);
		RLMfeatures rlm = new RLMfeatures();
		// On an all-zero image, this single-resolution result with 8 levels is the reference for
		// the first two multi-resolution features.
		rlm.Compute(flat, null, 8, new LinearGLR(), -1, 1);
		// Every level gives the same runs, so the run-length emphases do not change.
		assertEquals(rlm.Feature(0), multi.Feature(0), 1e-12);
		assertEquals(rlm.Feature(1), multi.Feature(1), 1e-12);
		assertEquals(16, multi.Features().length);
		assertTrue(multi.FeaturesNames()[0].startsWith("MultiRLM_SRE_"));
		// MultiRLM refuses the form with a level count, and refuses Compute on an object never
		// given Parameters.
		assertThrows(IllegalArgumentException.class, () -> multi.Parameters(8, new LinearGLR(), -1));
		assertThrows(IllegalArgumentException.class, () -> new MultiRLM().Compute(flat, null, -1, 1));
	}

	@Test
	void fuzzyRunLengthsWithAWeightingFunctionRun()
	{
		// The fuzzy reducer reads (forbidden value, number of CPUs).
		FuzzyRLMfeatures frlm = new FuzzyRLMfeatures();
		FuzzyGLR glr = new FuzzyGLR(2, 8, LinearFunctions.DecreasingLinearFrom_01_N0(2));
		frlm.Compute(Gray(4, 1, 1, 2, 2, 1, 2, 1, 2), glr, 4, 0, LinearFunctions.DecreasingLinearFrom_01_N0(1), 1, 1);
		assertTrue(frlm.Feature(4) > 0);
	}

	@Test
	void fuzzyRunLengthsInsideAMask()
	{
		// The mask keeps the two left columns: the runs of the image whose right columns are
		// forbidden (0).
		BufferedImage mask = Gray(4, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0);
		FuzzyRLM masked = new FuzzyRLM(), cut = new FuzzyRLM();
		// Both fills use forbidden value 0. The cut image holds 0 where the mask is 0 and the same
		// left columns (1 1, 1 2, 3 3), so equal matrices show masked-out pixels count like
		// forbidden ones.
		masked.FillMatrix(Gray(4, 1, 1, 2, 2, 1, 2, 1, 2, 3, 3, 3, 3), mask, FuzzyRLM.AllPossibleFuzzyZones, new FuzzyGLR(1, 8, LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, 1);
		cut.FillMatrix(Gray(4, 1, 1, 0, 0, 1, 2, 0, 0, 3, 3, 0, 0), null, FuzzyRLM.AllPossibleFuzzyZones, new FuzzyGLR(1, 8, LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, 1);
		assertArrayEquals(cut.getMatrix(), masked.getMatrix());
	}

	@Test
	void fuzzyRunLengthsOfAVolumeDoNotDependOnThePreviousMode()
	{
		DV volume = new DV(2, 4, 2, new byte[]{1, 2, 1, 2, 2, 3, 3, 1, 1, 1, 2, 3, 3, 2, 1, 1});
		FuzzyRLM reused = new FuzzyRLM(), fresh = new FuzzyRLM();
		// The first fill uses another mode on this object. The second must match a fresh object,
		// so nothing from the earlier mode may reach the matrix.
		reused.FillMatrix(volume, FuzzyRLM.BestFuzzyTexture, new FuzzyGLR(1, 26, LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, 1);
		reused.FillMatrix(volume, FuzzyRLM.AllPossibleFuzzyZones, new FuzzyGLR(1, 26, LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, 1);
		fresh.FillMatrix(volume, FuzzyRLM.AllPossibleFuzzyZones, new FuzzyGLR(1, 26, LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, 1);
		assertArrayEquals(fresh.getMatrix(), reused.getMatrix());
	}
}
