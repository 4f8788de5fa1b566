/*
 * Builds lists of texture characterizers for one image analysis run. Each Add method creates one
 * or more ComputableFeatures objects, sets them up through their Parameters call, and appends them
 * to a list owned by the caller. Full puts a complete list together by calling these helpers in a
 * fixed order, so the list order follows the call order. ForbiddenValue is passed unchanged to
 * every characterizer that takes one.
 */
package characterization;

import characterization.textures.BasicTexturalFeatures;
import characterization.textures.lbp.LocalBinaryPattern;
import characterization.textures.lbp.MultiLBP;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures;
import characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM;
import characterization.textures.statisticalmatrices.rlm.MultiRLM;
import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import java.util.ArrayList;
import java.util.List;

import mathematics.functions.MembershipFunctions;

import morphology.StructuringElement3D;
import morphology.granulometry.PatternSpectrum;

import processing.reducer.ColorReducer;
import processing.reducer.FuzzyGLR;
import processing.reducer.HistogramGLR;
import processing.reducer.MinMaxLinearGLR;

/**
 * A final class made only of static factory helpers; it keeps no state of its own.
 */
public final class Features
{
	/**
	 * Returns a new list of 223 characterizers: 1 basic, 12 SZM, 2 multi-SZM, 84 fuzzy SZM, 6
	 * multi-fuzzy SZM, 12 Haralick, 12 RLM, 2 multi-RLM, 84 fuzzy RLM, 6 multi-fuzzy RLM and 2
	 * pattern spectra.
	 */
	public static List<ComputableFeatures> Full(int ForbiddenValue)
	{
		// The capacity of 43 is only a starting size, and the ArrayList grows as the 223 entries
		// are added.
		List<ComputableFeatures> characterizers = new ArrayList<>(43);
		
		AddBasics(characterizers, ForbiddenValue);
		
		// A single MinMaxLinearGLR instance is shared by all six SZMfeatures built here, one for
		// each level count from 8 to 256.
		AddSZM(characterizers, new MinMaxLinearGLR(), ForbiddenValue, 
				true, 8, 16, 32, 64, 128, 256);
		
		AddSZM(characterizers, new HistogramGLR(), ForbiddenValue, 
				true, 8, 16, 32, 64, 128, 256);
		
		AddMultiSZM(characterizers, new MinMaxLinearGLR(), ForbiddenValue, true);
		AddMultiSZM(characterizers, new HistogramGLR(), ForbiddenValue, true);
		
			// Each fuzzy call adds one characterizer per radius, giving six per call. The same
			// radius list is used for both zone modes.
			AddFuzzySZMlinear(characterizers, FuzzySZMfeatures.AllPossibleFuzzyZones, ForbiddenValue, true, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMlinear(characterizers, FuzzySZMfeatures.AllUniqueFuzzyZones, ForbiddenValue, true, 1, 2, 3, 5, 7, 11);
					
			// The argument after Connex is the power, and the rest are radii. For example, 2, 1,
			// 2, 3, 5, 7, 11 gives power 2 with radii {1, 2, 3, 5, 7, 11}. Three powers times two
			// modes times six radii gives 36 convex entries.
			AddFuzzySZMconvex(characterizers, FuzzySZMfeatures.AllPossibleFuzzyZones, ForbiddenValue, true, 2, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMconvex(characterizers, FuzzySZMfeatures.AllPossibleFuzzyZones, ForbiddenValue, true, 3, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMconvex(characterizers, FuzzySZMfeatures.AllPossibleFuzzyZones, ForbiddenValue, true, 4, 1, 2, 3, 5, 7, 11);
			
			AddFuzzySZMconvex(characterizers, FuzzySZMfeatures.AllUniqueFuzzyZones, ForbiddenValue, true, 2, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMconvex(characterizers, FuzzySZMfeatures.AllUniqueFuzzyZones, ForbiddenValue, true, 3, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMconvex(characterizers, FuzzySZMfeatures.AllUniqueFuzzyZones, ForbiddenValue, true, 4, 1, 2, 3, 5, 7, 11);

			AddFuzzySZMconcave(characterizers, FuzzySZMfeatures.AllPossibleFuzzyZones, ForbiddenValue, true, 2, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMconcave(characterizers, FuzzySZMfeatures.AllPossibleFuzzyZones, ForbiddenValue, true, 3, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMconcave(characterizers, FuzzySZMfeatures.AllPossibleFuzzyZones, ForbiddenValue, true, 4, 1, 2, 3, 5, 7, 11);
			
			AddFuzzySZMconcave(characterizers, FuzzySZMfeatures.AllUniqueFuzzyZones, ForbiddenValue, true, 2, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMconcave(characterizers, FuzzySZMfeatures.AllUniqueFuzzyZones, ForbiddenValue, true, 3, 1, 2, 3, 5, 7, 11);
			AddFuzzySZMconcave(characterizers, FuzzySZMfeatures.AllUniqueFuzzyZones, ForbiddenValue, true, 4, 1, 2, 3, 5, 7, 11);
			
		AddMultiFuzzySZM(characterizers, FuzzySZMfeatures.AllPossibleFuzzyZones, ForbiddenValue, true);
		AddMultiFuzzySZM(characterizers, FuzzySZMfeatures.AllUniqueFuzzyZones, ForbiddenValue, true);
		
		// The Haralick and RLM helpers take no Connex flag, so only the SZM family gets that
		// setting.
		AddHaralick(characterizers, new MinMaxLinearGLR(), ForbiddenValue, 8, 16, 32, 64, 128, 256);
		AddHaralick(characterizers, new HistogramGLR(), ForbiddenValue, 8, 16, 32, 64, 128, 256);
		
		AddRLM(characterizers, new MinMaxLinearGLR(), ForbiddenValue, 8, 16, 32, 64, 128, 256);
		AddRLM(characterizers, new HistogramGLR(), ForbiddenValue, 8, 16, 32, 64, 128, 256);
		
		AddMultiRLM(characterizers, new MinMaxLinearGLR(), ForbiddenValue);
		AddMultiRLM(characterizers, new HistogramGLR(), ForbiddenValue);
		
			// Follows the same radius and power layout as the fuzzy SZM block above, without the
			// Connex argument.
			AddFuzzyRLMlinear(characterizers, FuzzyRLMfeatures.AllPossibleFuzzyZones, ForbiddenValue, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMlinear(characterizers, FuzzyRLMfeatures.AllUniqueFuzzyZones, ForbiddenValue, 1, 2, 3, 5, 7, 11);
					
			AddFuzzyRLMconvex(characterizers, FuzzyRLMfeatures.AllPossibleFuzzyZones, ForbiddenValue, 2, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMconvex(characterizers, FuzzyRLMfeatures.AllPossibleFuzzyZones, ForbiddenValue, 3, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMconvex(characterizers, FuzzyRLMfeatures.AllPossibleFuzzyZones, ForbiddenValue, 4, 1, 2, 3, 5, 7, 11);
			
			AddFuzzyRLMconvex(characterizers, FuzzyRLMfeatures.AllUniqueFuzzyZones, ForbiddenValue, 2, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMconvex(characterizers, FuzzyRLMfeatures.AllUniqueFuzzyZones, ForbiddenValue, 3, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMconvex(characterizers, FuzzyRLMfeatures.AllUniqueFuzzyZones, ForbiddenValue, 4, 1, 2, 3, 5, 7, 11);

			AddFuzzyRLMconcave(characterizers, FuzzyRLMfeatures.AllPossibleFuzzyZones, ForbiddenValue, 2, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMconcave(characterizers, FuzzyRLMfeatures.AllPossibleFuzzyZones, ForbiddenValue, 3, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMconcave(characterizers, FuzzyRLMfeatures.AllPossibleFuzzyZones, ForbiddenValue, 4, 1, 2, 3, 5, 7, 11);
			
			AddFuzzyRLMconcave(characterizers, FuzzyRLMfeatures.AllUniqueFuzzyZones, ForbiddenValue, 2, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMconcave(characterizers, FuzzyRLMfeatures.AllUniqueFuzzyZones, ForbiddenValue, 3, 1, 2, 3, 5, 7, 11);
			AddFuzzyRLMconcave(characterizers, FuzzyRLMfeatures.AllUniqueFuzzyZones, ForbiddenValue, 4, 1, 2, 3, 5, 7, 11);
			
		AddMultiFuzzyRLM(characterizers, FuzzyRLMfeatures.AllPossibleFuzzyZones, ForbiddenValue);
		AddMultiFuzzyRLM(characterizers, FuzzyRLMfeatures.AllUniqueFuzzyZones, ForbiddenValue);
		
		// The parameter is declared as Object, so -9 is boxed to an Integer before PatternSpectrum
		// receives it.
		AddPatternSpectrum(characterizers, -9);
		
		return characterizers;
	}
	

	/**
	 * Appends exactly one BasicTexturalFeatures, set up only with the forbidden value.
	 */
	public static void AddBasics(List<ComputableFeatures> characterizers, int ForbiddenValue)
	{
		BasicTexturalFeatures btf = new BasicTexturalFeatures();
		btf.Parameters(ForbiddenValue);
		characterizers.add(btf);
	}
	
	/**
	 * Adds one SZMfeatures per entry in levels, in the given order. An empty levels array adds
	 * nothing. Every entry gets the same grl object and the fixed value 1 as its second argument.
	 */
	public static void AddSZM(List<ComputableFeatures> characterizers, ColorReducer grl, int ForbiddenValue, boolean Connex, int... levels)
	{
		for(int l=0; l<levels.length; l++)
		{
			SZMfeatures szm = new SZMfeatures();
			szm.Parameters(levels[l], 1, grl, ForbiddenValue, Connex);
			characterizers.add(szm);
			// The list keeps its own reference, so clearing this local has no effect on the
			// characterizer just added.
			szm = null;
		}
	}
	
	/**
	 * Adds a single MultiSZM that uses the given reducer, with the same fixed value 1 that AddSZM
	 * uses.
	 */
	public static void AddMultiSZM(List<ComputableFeatures> characterizers, ColorReducer grl, int ForbiddenValue, boolean Connex)
	{
		MultiSZM mmlin = new MultiSZM();
		mmlin.Parameters(1, grl, ForbiddenValue, Connex);
		characterizers.add(mmlin);
	}
	
	/**
	 * For each radius r, builds a FuzzyGLR from r, the constant 8 and a linear membership function
	 * of r. That reducer then goes to a new FuzzySZMfeatures along with the zone mode.
	 */
	public static void AddFuzzySZMlinear(List<ComputableFeatures> characterizers, int mode, int ForbiddenValue, boolean Connex, int... radii)
	{
		for(int r=0; r<radii.length; r++)
		{
			FuzzySZMfeatures fszm = new FuzzySZMfeatures();
			fszm.Parameters(mode, new FuzzyGLR(radii[r], 8, MembershipFunctions.Linear(radii[r])), ForbiddenValue, Connex);
			characterizers.add(fszm);
			fszm = null;
		}
	}
	
	/**
	 * Works like AddFuzzySZMlinear, except the membership function is PolynomialConvex(power, r).
	 * Because power comes before the varargs, the caller must give it ahead of the radii.
	 */
	public static void AddFuzzySZMconvex(List<ComputableFeatures> characterizers, int mode, int ForbiddenValue, boolean Connex, int power, int... radii)
	{
		for(int r=0; r<radii.length; r++)
		{
			FuzzySZMfeatures fszm = new FuzzySZMfeatures();
			fszm.Parameters(mode, new FuzzyGLR(radii[r], 8, MembershipFunctions.PolynomialConvex(power, radii[r])), ForbiddenValue, Connex);
			characterizers.add(fszm);
			fszm = null;
		}
	}
	
	/**
	 * Mirrors AddFuzzySZMconvex, but uses PolynomialConcave(power, r) as the membership function.
	 */
	public static void AddFuzzySZMconcave(List<ComputableFeatures> characterizers, int mode, int ForbiddenValue, boolean Connex, int power, int... radii)
	{
		for(int r=0; r<radii.length; r++)
		{
			FuzzySZMfeatures fszm = new FuzzySZMfeatures();
			fszm.Parameters(mode, new FuzzyGLR(radii[r], 8, MembershipFunctions.PolynomialConcave(power, radii[r])), ForbiddenValue, Connex);
			characterizers.add(fszm);
			fszm = null;
		}
	}
	
	/**
	 * Adds three MultiFuzzySZM objects that differ only in their first three integer arguments:
	 * (1, 11, 2), (2, 17, 3) and (5, 30, 5).
	 */
	public static void AddMultiFuzzySZM(List<ComputableFeatures> characterizers, int mode, int ForbiddenValue, boolean Connex)
	{
		// This single six-entry array object is passed to all three instances below.
		double[] weights = new double[] {1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
		
		MultiFuzzySZM mfszm = new MultiFuzzySZM();
		mfszm.Parameters(1, 11, 2, mode, ForbiddenValue, Connex, weights);
		characterizers.add(mfszm);
			
		MultiFuzzySZM mfszm3 = new MultiFuzzySZM();
		mfszm3.Parameters(2, 17, 3, mode, ForbiddenValue, Connex, weights);
		characterizers.add(mfszm3);
			
		MultiFuzzySZM mfszm5 = new MultiFuzzySZM();
		mfszm5.Parameters(5, 30, 5, mode, ForbiddenValue, Connex, weights);
		characterizers.add(mfszm5);
	}
	
	/**
	 * Adds one Haralick per level count. All of them share the same reducer instance, and the
	 * reducer comes first in this Parameters signature.
	 */
	public static void AddHaralick(List<ComputableFeatures> characterizers, ColorReducer grl, int ForbiddenValue, int... levels)
	{
		for(int l=0; l<levels.length; l++)
		{
			Haralick har = new Haralick();
			har.Parameters(grl, levels[l], ForbiddenValue);
			characterizers.add(har);
		}
	}
	
	/**
	 * Adds one RLMfeatures per level count, with the levels first and then the shared reducer.
	 */
	public static void AddRLM(List<ComputableFeatures> characterizers, ColorReducer grl, int ForbiddenValue, int... levels)
	{
		for(int l=0; l<levels.length; l++)
		{
			RLMfeatures rlm = new RLMfeatures();
			rlm.Parameters(levels[l], grl, ForbiddenValue);
			characterizers.add(rlm);
			rlm = null;
		}
	}
	
	/**
	 * Adds a single MultiRLM; unlike MultiSZM, it takes only the reducer and the forbidden value.
	 */
	public static void AddMultiRLM(List<ComputableFeatures> characterizers, ColorReducer grl, int ForbiddenValue)
	{
		MultiRLM mrlm = new MultiRLM();
		mrlm.Parameters(grl, ForbiddenValue);
		characterizers.add(mrlm);
		mrlm = null;
	}
	
	/**
	 * Builds the same linear FuzzyGLR per radius as the SZM version, then passes it to
	 * FuzzyRLMfeatures.
	 */
	public static void AddFuzzyRLMlinear(List<ComputableFeatures> characterizers, int mode, int ForbiddenValue, int... radii)
	{
		for(int r=0; r<radii.length; r++)
		{
			FuzzyRLMfeatures frlm = new FuzzyRLMfeatures();
			frlm.Parameters(mode, new FuzzyGLR(radii[r], 8, MembershipFunctions.Linear(radii[r])), ForbiddenValue);
			characterizers.add(frlm);
			frlm = null;
		}
	}
	
	/**
	 * Uses PolynomialConvex(power, r) per radius, with power supplied before the radii list.
	 */
	public static void AddFuzzyRLMconvex(List<ComputableFeatures> characterizers, int mode, int ForbiddenValue, int power, int... radii)
	{
		for(int r=0; r<radii.length; r++)
		{
			FuzzyRLMfeatures frlm = new FuzzyRLMfeatures();
			frlm.Parameters(mode, new FuzzyGLR(radii[r], 8, MembershipFunctions.PolynomialConvex(power, radii[r])), ForbiddenValue);
			characterizers.add(frlm);
			frlm = null;
		}
	}
	
	/**
	 * Uses PolynomialConcave(power, r) per radius; otherwise it matches the convex variant.
	 */
	public static void AddFuzzyRLMconcave(List<ComputableFeatures> characterizers, int mode, int ForbiddenValue, int power, int... radii)
	{
		for(int r=0; r<radii.length; r++)
		{
			FuzzyRLMfeatures frlm = new FuzzyRLMfeatures();
			frlm.Parameters(mode, new FuzzyGLR(radii[r], 8, MembershipFunctions.PolynomialConcave(power, radii[r])), ForbiddenValue);
			characterizers.add(frlm);
			frlm = null;
		}
	}
	
	/**
	 * Uses the same three argument triples as AddMultiFuzzySZM, so the SZM and RLM multi-scale
	 * sets stay parallel.
	 */
	public static void AddMultiFuzzyRLM(List<ComputableFeatures> characterizers, int mode, int ForbiddenValue)
	{
		double[] weights = new double[] {1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
		
		MultiFuzzyRLM mfrlm = new MultiFuzzyRLM();
		mfrlm.Parameters(1, 11, 2, mode, ForbiddenValue, weights);
		characterizers.add(mfrlm);
			
		MultiFuzzyRLM mfrlm3 = new MultiFuzzyRLM();
		mfrlm3.Parameters(2, 17, 3, mode, ForbiddenValue, weights);
		characterizers.add(mfrlm3);
			
		MultiFuzzyRLM mfrlm5 = new MultiFuzzyRLM();
		mfrlm5.Parameters(5, 30, 5, mode, ForbiddenValue, weights);
		characterizers.add(mfrlm5);
		
		weights = null;
	}
	
	/**
	 * Adds four LocalBinaryPattern objects: the first argument of StructuringElement3D is 1 or 2,
	 * crossed with the UNIFORM and UNIFORM2 modes. The 8 and the trailing 0 stay fixed throughout.
	 */
	public static void AddLBP(List<ComputableFeatures> characterizers)
	{
		LocalBinaryPattern lbp1 = new LocalBinaryPattern();
		lbp1.Parameters(new StructuringElement3D(new Object[]{1, StructuringElement3D.LBP, 8}), LocalBinaryPattern.UNIFORM, 0);
		characterizers.add(lbp1);
		
		LocalBinaryPattern lbp2 = new LocalBinaryPattern();
		lbp2.Parameters(new StructuringElement3D(new Object[]{2, StructuringElement3D.LBP, 8}), LocalBinaryPattern.UNIFORM, 0);
		characterizers.add(lbp2);
		
		LocalBinaryPattern lbp21 = new LocalBinaryPattern();
		lbp21.Parameters(new StructuringElement3D(new Object[]{1, StructuringElement3D.LBP, 8}), LocalBinaryPattern.UNIFORM2, 0);
		characterizers.add(lbp21);
		
		LocalBinaryPattern lbp22 = new LocalBinaryPattern();
		lbp22.Parameters(new StructuringElement3D(new Object[]{2, StructuringElement3D.LBP, 8}), LocalBinaryPattern.UNIFORM2, 0);
		characterizers.add(lbp22);
	}
	
	/**
	 * Adds four MultiLBP objects, the triples (1, 3, 1) and (1, 5, 2) crossed with UNIFORM and
	 * UNIFORM2. All four share one three-entry weights array.
	 */
	public static void AddMultiLBP(List<ComputableFeatures> characterizers)
	{
		double[] weights = new double[] {1.0, 1.0, 1.0};
		
		MultiLBP mlbp1 = new MultiLBP();
		mlbp1.Parameters(1, 3, 1, 0, MultiLBP.UNIFORM, weights);
		characterizers.add(mlbp1);
		
		MultiLBP mlbp2 = new MultiLBP();
		mlbp2.Parameters(1, 5, 2, 0, MultiLBP.UNIFORM, weights);
		characterizers.add(mlbp2);
		
		MultiLBP mlbp12 = new MultiLBP();
		mlbp12.Parameters(1, 3, 1, 0, MultiLBP.UNIFORM2, weights);
		characterizers.add(mlbp12);
		
		MultiLBP mlbp22 = new MultiLBP();
		mlbp22.Parameters(1, 5, 2, 0, MultiLBP.UNIFORM2, weights);
		characterizers.add(mlbp22);
		
		weights = null;
	}
	
	/**
	 * Adds two PatternSpectrum objects that both receive the same se object and differ in their
	 * first three integers: (1, 5, 1) and (1, 11, 2).
	 */
	public static void AddPatternSpectrum(List<ComputableFeatures> characterizers, Object se)
	{
		PatternSpectrum ps1 = new PatternSpectrum();
		ps1.Parameters(1, 5, 1, 0, se);
		characterizers.add(ps1);
		
		PatternSpectrum ps2 = new PatternSpectrum();
		ps2.Parameters(1, 11, 2, 0, se);
		characterizers.add(ps2);
	}
}
