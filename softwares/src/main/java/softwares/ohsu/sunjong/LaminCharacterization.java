/*
 * Extracts a large set of texture and morphology features from one segmentation image per
 * subdirectory, then scores those features with Weka classifiers. Characterize builds 63
 * configured extractors through the Add helpers and hands them, with the image list, to
 * MasterCharacterizer. The TestSingleFeature, TestDoubleFeatures and TestFeatures methods take a
 * feature table (FichierTabule) and measure how well one feature, a pair of features, or all
 * features predict its target column. They do this by Classification.KFCV over nbfolds folds, by
 * training on one acquisition and testing on another, or by holding out each cell line in turn,
 * where a cell line is the part of the File value before its first underscore. Several of them
 * change the selection and exclusion state of the table passed in, so later calls on that same
 * table see that state.
 */
package softwares.ohsu.sunjong;

import characterization.MasterCharacterizer;

import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Holds no fields outside the nested BestResult, so each public method works only on its arguments
 * and the objects it creates.
 */
public class LaminCharacterization
{

	/**
	 * Treats every subdirectory of laminpath as one sample and expects a file named
	 * Segmentation.png inside it; files are listed only, never checked for existence here. If
	 * laminpath is not a readable directory, listFiles returns null and the for loop throws a
	 * NullPointerException.
	 */
	public void Characterize(String laminpath, String resultname, int nbCPU) throws java.io.IOException
	{
		// 1237 is only the initial capacity of the ArrayList; the list grows past it if there are
		// more subdirectories.
		List<File> files = new ArrayList<File>(1237);
		
		File[] lamins = new File(laminpath).listFiles(FileFilters.Directories);
		// The path is built by string concatenation with a forward slash, so the image name must
		// match this exact case and spelling in every subdirectory.
		for (File lamin : lamins) files.add(new File(lamin.getAbsolutePath() + "/Segmentation.png"));				
		
		Characterize(files, resultname, nbCPU);		
	}
	
		
	/**
	 * Collects every extractor into one list and runs them all in a single MasterCharacterizer
	 * pass, writing to the result named by result with nbCPU threads.
	 */
	private void Characterize(List<File> files, String result, int nbCPU)
    {
        // The initial capacity of 43 is only a sizing hint; the Add calls below put 63 extractors
        // in this list (1 + 11 + 2 + 6 + 3 + 11 + 11 + 2 + 6 + 3 + 3 + 2 + 2).
        List <characterization.ComputableFeatures> characterizers = new ArrayList <characterization.ComputableFeatures>(43);
        
        // The order of these calls fixes the order of extractors in the list handed to
        // MasterCharacterizer, so reordering or removing one changes that order.
        AddBasics(characterizers);
        AddSZM(characterizers);
        AddMultiSZM(characterizers);
        AddFuzzySZM(characterizers);
        AddMultiFuzzySZM(characterizers);
        AddHaralick(characterizers);
        AddRLM(characterizers);
        AddMultiRLM(characterizers);
        AddFuzzyRLM(characterizers);
        AddMultiFuzzyRLM(characterizers);
        AddLBP(characterizers);
        AddMultiLBP(characterizers);
        AddPatternSpectrum(characterizers);

        MasterCharacterizer mc = new MasterCharacterizer();
        // Margin(2) must be set before Characterize is called, since the call at the next line is
        // the one that uses the configured MasterCharacterizer.
        mc.Margin(2);
        mc.Characterize(files, MasterCharacterizer.Source.Image, null, characterizers, result, true, true, nbCPU);
        mc = null;
    }
	
	
	/**
	 * Adds one BasicTexturalFeatures instance configured with Parameters(0).
	 */
	private void AddBasics(List <characterization.ComputableFeatures> characterizers)
    {
        // Basic textural features
        characterization.textures.BasicTexturalFeatures btf = new characterization.textures.BasicTexturalFeatures();
        btf.Parameters(0);
        characterizers.add(btf);
    }
    
	/**
	 * Adds eleven SZMfeatures instances that differ only in the first argument and in the reducer.
	 * The MinMaxLinearGLR set uses 8, 16, 32, 64, 128 and 256, and the HistogramGLR set stops at
	 * 128. The other arguments stay 1, 0 and true.
	 */
	private void AddSZM(List <characterization.ComputableFeatures> characterizers)
    {
    	// SZM Matrix
    	characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szm8 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        // Each instance gets its own new reducer object rather than one shared reducer, so no
        // reducer state is carried from one configuration to the next.
        szm8.Parameters(8, 1, new processing.reducer.MinMaxLinearGLR(), 0, true);
        characterizers.add(szm8);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szm16 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szm16.Parameters(16, 1, new processing.reducer.MinMaxLinearGLR(), 0, true);
        characterizers.add(szm16);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szm32 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szm32.Parameters(32, 1, new processing.reducer.MinMaxLinearGLR(), 0, true);
        characterizers.add(szm32);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szm64 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szm64.Parameters(64, 1, new processing.reducer.MinMaxLinearGLR(), 0, true);
        characterizers.add(szm64);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szm128 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szm128.Parameters(128, 1, new processing.reducer.MinMaxLinearGLR(), 0, true);
        characterizers.add(szm128);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szm256 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szm256.Parameters(256, 1, new processing.reducer.MinMaxLinearGLR(), 0, true);
        characterizers.add(szm256);
        // The HistogramGLR series repeats the levels above except 256, so it contributes five
        // extractors to the six from MinMaxLinearGLR.
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szmhist8 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szmhist8.Parameters(8, 1, new processing.reducer.HistogramGLR(), 0, true);
        characterizers.add(szmhist8);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szmhist16 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szmhist16.Parameters(16, 1, new processing.reducer.HistogramGLR(), 0, true);
        characterizers.add(szmhist16);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szmhist32 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szmhist32.Parameters(32, 1, new processing.reducer.HistogramGLR(), 0, true);
        characterizers.add(szmhist32);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szmhist64 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szmhist64.Parameters(64, 1, new processing.reducer.HistogramGLR(), 0, true);
        characterizers.add(szmhist64);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures szmhist128 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures();
        szmhist128.Parameters(128, 1, new processing.reducer.HistogramGLR(), 0, true);
        characterizers.add(szmhist128);
    }
    
    /**
     * Adds two MultiSZM instances with the same arguments (1, 0, true), one per reducer type.
     */
    private void AddMultiSZM(List <characterization.ComputableFeatures> characterizers)
    {
        // Multi SZM
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM mmlin = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM();
        mmlin.Parameters(1, new processing.reducer.MinMaxLinearGLR(), 0, true);
        characterizers.add(mmlin);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM hist = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM();
        hist.Parameters(1, new processing.reducer.HistogramGLR(), 0, true);
        characterizers.add(hist);
    }
    
    /**
     * Adds six FuzzySZMfeatures built on FuzzyGLR(n, 8, DecreasingLinearFrom_01_N0(n)) for n = 1,
     * 2, 3, 5, 7 and 11. The same n goes to both FuzzyGLR and the linear function, so each of the
     * six lines must change both values together. All six use FuzzySZM.AllPossibleFuzzyZones and
     * the trailing arguments 0 and true.
     */
    private void AddFuzzySZM(List <characterization.ComputableFeatures> characterizers)
    {
    	// Fuzzy SZM
    	characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures fszm1 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures();
        fszm1.Parameters(characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(1, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, true);
        characterizers.add(fszm1);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures fszm2 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures();
        fszm2.Parameters(characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(2, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(2)), 0, true);
        characterizers.add(fszm2);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures fszm3 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures();
        fszm3.Parameters(characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(3, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(3)), 0, true);
        characterizers.add(fszm3);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures fszm5 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures();
        fszm5.Parameters(characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(5, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(5)), 0, true);
        characterizers.add(fszm5);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures fszm7 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures();
        fszm7.Parameters(characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(7, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(7)), 0, true);
        characterizers.add(fszm7);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures fszm11 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures();
        fszm11.Parameters(characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(11, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(11)), 0, true);
        characterizers.add(fszm11);
    }
    
    /**
     * Adds three MultiFuzzySZM instances that all receive the same weights array object.
     */
    private void AddMultiFuzzySZM(List <characterization.ComputableFeatures> characterizers)
    {
        // Multi-scale Fuzzy SZM
        double[] weights = {1, 1, 1, 1, 1, 1};
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM mfszm = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM();
        mfszm.Parameters(1, 11, 2, characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, 0, true, weights);
        characterizers.add(mfszm);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM mfszm3 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM();
        mfszm3.Parameters(2, 17, 3, characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, 0, true, weights);
        characterizers.add(mfszm3);
        characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM mfszm5 = new characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM();
        mfszm5.Parameters(5, 30, 5, characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZM.AllPossibleFuzzyZones, 0, true, weights);
        characterizers.add(mfszm5);
    }
    
    /**
     * Adds eleven Haralick instances with the same level and reducer series as AddSZM. Here the
     * reducer comes first and the level second in Parameters, the reverse of the SZM and RLM
     * calls, so edits must follow each class's own argument order.
     */
    private void AddHaralick(List <characterization.ComputableFeatures> characterizers)
    {
    	// Haralick Matrix
    	characterization.textures.statisticalmatrices.com.Haralick hmml8 = new characterization.textures.statisticalmatrices.com.Haralick();
        hmml8.Parameters(new processing.reducer.MinMaxLinearGLR(), 8, 0);
        characterizers.add(hmml8);
        characterization.textures.statisticalmatrices.com.Haralick hmml16 = new characterization.textures.statisticalmatrices.com.Haralick();
        hmml16.Parameters(new processing.reducer.MinMaxLinearGLR(), 16, 0);
        characterizers.add(hmml16);
        characterization.textures.statisticalmatrices.com.Haralick hmml32 = new characterization.textures.statisticalmatrices.com.Haralick();
        hmml32.Parameters(new processing.reducer.MinMaxLinearGLR(), 32, 0);
        characterizers.add(hmml32);
        characterization.textures.statisticalmatrices.com.Haralick hmml64 = new characterization.textures.statisticalmatrices.com.Haralick();
        hmml64.Parameters(new processing.reducer.MinMaxLinearGLR(), 64, 0);
        characterizers.add(hmml64);
        characterization.textures.statisticalmatrices.com.Haralick hmml128 = new characterization.textures.statisticalmatrices.com.Haralick();
        hmml128.Parameters(new processing.reducer.MinMaxLinearGLR(), 128, 0);
        characterizers.add(hmml128);
        characterization.textures.statisticalmatrices.com.Haralick hmml256 = new characterization.textures.statisticalmatrices.com.Haralick();
        hmml256.Parameters(new processing.reducer.MinMaxLinearGLR(), 256, 0);
        characterizers.add(hmml256);
        characterization.textures.statisticalmatrices.com.Haralick hhist8 = new characterization.textures.statisticalmatrices.com.Haralick();
        hhist8.Parameters(new processing.reducer.HistogramGLR(), 8, 0);
        characterizers.add(hhist8);
        characterization.textures.statisticalmatrices.com.Haralick hhist16 = new characterization.textures.statisticalmatrices.com.Haralick();
        hhist16.Parameters(new processing.reducer.HistogramGLR(), 16, 0);
        characterizers.add(hhist16);
        characterization.textures.statisticalmatrices.com.Haralick hhist32 = new characterization.textures.statisticalmatrices.com.Haralick();
        hhist32.Parameters(new processing.reducer.HistogramGLR(), 32, 0);
        characterizers.add(hhist32);
        characterization.textures.statisticalmatrices.com.Haralick hhist64 = new characterization.textures.statisticalmatrices.com.Haralick();
        hhist64.Parameters(new processing.reducer.HistogramGLR(), 64, 0);
        characterizers.add(hhist64);
        characterization.textures.statisticalmatrices.com.Haralick hhist128 = new characterization.textures.statisticalmatrices.com.Haralick();
        hhist128.Parameters(new processing.reducer.HistogramGLR(), 128, 0);
        characterizers.add(hhist128);
    }
    
    /**
     * Adds eleven RLMfeatures with levels 8 to 256 for MinMaxLinearGLR and 8 to 128 for
     * HistogramGLR. Parameters takes the level, then the reducer, then 0, with no boolean flag,
     * unlike SZMfeatures.
     */
    private void AddRLM(List <characterization.ComputableFeatures> characterizers)
    {
        // RLM Matrix
    	characterization.textures.statisticalmatrices.rlm.RLMfeatures rlm8 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlm8.Parameters(8, new processing.reducer.MinMaxLinearGLR(), 0);
        characterizers.add(rlm8);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlm16 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlm16.Parameters(16, new processing.reducer.MinMaxLinearGLR(), 0);
        characterizers.add(rlm16);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlm32 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlm32.Parameters(32, new processing.reducer.MinMaxLinearGLR(), 0);
        characterizers.add(rlm32);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlm64 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlm64.Parameters(64, new processing.reducer.MinMaxLinearGLR(), 0);
        characterizers.add(rlm64);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlm128 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlm128.Parameters(128, new processing.reducer.MinMaxLinearGLR(), 0);
        characterizers.add(rlm128);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlm256 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlm256.Parameters(256, new processing.reducer.MinMaxLinearGLR(), 0);
        characterizers.add(rlm256);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlmhist8 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlmhist8.Parameters(8, new processing.reducer.HistogramGLR(), 0);
        characterizers.add(rlmhist8);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlmhist16 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlmhist16.Parameters(16, new processing.reducer.HistogramGLR(), 0);
        characterizers.add(rlmhist16);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlmhist32 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlmhist32.Parameters(32, new processing.reducer.HistogramGLR(), 0);
        characterizers.add(rlmhist32);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlmhist64 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlmhist64.Parameters(64, new processing.reducer.HistogramGLR(), 0);
        characterizers.add(rlmhist64);
        characterization.textures.statisticalmatrices.rlm.RLMfeatures rlmhist128 = new characterization.textures.statisticalmatrices.rlm.RLMfeatures();
        rlmhist128.Parameters(128, new processing.reducer.HistogramGLR(), 0);
        characterizers.add(rlmhist128);
    }
    
    /**
     * Adds two MultiRLM instances that differ only in the reducer. Their Parameters takes no level
     * count, unlike the single-scale RLM calls.
     */
    private void AddMultiRLM(List <characterization.ComputableFeatures> characterizers)
    {
        // Multi RLM
        characterization.textures.statisticalmatrices.rlm.MultiRLM mmlin = new characterization.textures.statisticalmatrices.rlm.MultiRLM();
        mmlin.Parameters(new processing.reducer.MinMaxLinearGLR(), 0);
        characterizers.add(mmlin);
        characterization.textures.statisticalmatrices.rlm.MultiRLM hist = new characterization.textures.statisticalmatrices.rlm.MultiRLM();
        hist.Parameters(new processing.reducer.HistogramGLR(), 0);
        characterizers.add(hist);
    }
    
    /**
     * Mirrors AddFuzzySZM for run-length matrices, with the same six n values (1, 2, 3, 5, 7, 11).
     * Here one local variable is reassigned before each instance, so the FuzzyGLR and
     * linear-function arguments cannot drift apart.
     */
    private void AddFuzzyRLM(List <characterization.ComputableFeatures> characterizers)
    {
    	// Fuzzy RLM
    	int fuzzy = 1;
    	characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures frlm1 = new characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures();
        frlm1.Parameters(characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(fuzzy, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm1);
    	fuzzy = 2;
        characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures frlm2 = new characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures();
        frlm2.Parameters(characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(fuzzy, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm2);
    	fuzzy = 3;
        characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures frlm3 = new characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures();
        frlm3.Parameters(characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(fuzzy, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm3);
    	fuzzy = 5;
        characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures frlm5 = new characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures();
        frlm5.Parameters(characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(fuzzy, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm5);
    	fuzzy = 7;
        characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures frlm7 = new characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures();
        frlm7.Parameters(characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(fuzzy, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm7);
    	fuzzy = 11;
        characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures frlm11 = new characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures();
        frlm11.Parameters(characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, new processing.reducer.FuzzyGLR(fuzzy, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm11);
    }
    
    /**
     * Adds three MultiFuzzyRLM instances with the same three triples and the same six weights as
     * AddMultiFuzzySZM, minus the boolean argument.
     */
    private void AddMultiFuzzyRLM(List <characterization.ComputableFeatures> characterizers)
    {
        // Multi-scale Fuzzy RLM
        double[] weights = {1, 1, 1, 1, 1, 1};
        characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM mfrlm = new characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM();
        mfrlm.Parameters(1, 11, 2, characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, 0, weights);
        characterizers.add(mfrlm);
        characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM mfrlm3 = new characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM();
        mfrlm3.Parameters(2, 17, 3, characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, 0, weights);
        characterizers.add(mfrlm3);
        characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM mfrlm5 = new characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM();
        mfrlm5.Parameters(5, 30, 5, characterization.textures.statisticalmatrices.rlm.FuzzyRLM.AllPossibleFuzzyZones, 0, weights);
        characterizers.add(mfrlm5);
        // Clearing the local reference does not affect the three extractors, which already
        // received the array.
        weights = null;
    }
    
    /**
     * Adds three LocalBinaryPattern extractors whose StructuringElement3D descriptors differ only
     * in their first entry (1, 3, 5). The other two entries, StructuringElement3D.LBP and 8, are
     * shared, and all three use the UNIFORM2 mode with a trailing 0.
     */
    private void AddLBP(List <characterization.ComputableFeatures> characterizers)
    {
    	characterization.textures.lbp.LocalBinaryPattern lbp21 = new characterization.textures.lbp.LocalBinaryPattern();
        lbp21.Parameters(new morphology.StructuringElement3D(new Object[]{1, morphology.StructuringElement3D.LBP, 8}), characterization.textures.lbp.LocalBinaryPattern.UNIFORM2, 0);
        characterizers.add(lbp21);
        characterization.textures.lbp.LocalBinaryPattern lbp23 = new characterization.textures.lbp.LocalBinaryPattern();
        lbp23.Parameters(new morphology.StructuringElement3D(new Object[]{3, morphology.StructuringElement3D.LBP, 8}), characterization.textures.lbp.LocalBinaryPattern.UNIFORM2, 0);
        characterizers.add(lbp23);
        characterization.textures.lbp.LocalBinaryPattern lbp25 = new characterization.textures.lbp.LocalBinaryPattern();
        lbp25.Parameters(new morphology.StructuringElement3D(new Object[]{5, morphology.StructuringElement3D.LBP, 8}), characterization.textures.lbp.LocalBinaryPattern.UNIFORM2, 0);
        characterizers.add(lbp25);
    }
    
    /**
     * Adds two MultiLBP extractors. Each weights array has one entry per value produced by the
     * triple passed with it.
     */
    private void AddMultiLBP(List <characterization.ComputableFeatures> characterizers)
    {
    	// (1, 7, 2) steps through 1, 3, 5, 7, four values, matching these four weights.
    	double[] weights = {1, 1, 1, 1};
        characterization.textures.lbp.MultiLBP mlbp172 = new characterization.textures.lbp.MultiLBP();
        mlbp172.Parameters(1, 7, 2, 0, characterization.textures.lbp.MultiLBP.UNIFORM2, weights);
        characterizers.add(mlbp172);
        // (1, 23, 3) steps through 1, 4, 7, 10, 13, 16, 19, 22, eight values not past 23, matching
        // these eight weights.
        double[] weights2 = {1, 1, 1, 1, 1, 1, 1, 1};
        characterization.textures.lbp.MultiLBP mlbp1223 = new characterization.textures.lbp.MultiLBP();
        mlbp1223.Parameters(1, 23, 3, 0, characterization.textures.lbp.MultiLBP.UNIFORM2, weights2);
        characterizers.add(mlbp1223);
        weights2 = null;
        weights = null;
    }

    /**
     * Adds two PatternSpectrum extractors. (1, 5, 1) steps through five values (1 to 5) and (1,
     * 13, 2) through seven (1, 3, ..., 13); both share the trailing arguments 0 and -9.
     */
    private void AddPatternSpectrum(List <characterization.ComputableFeatures> characterizers)
    {
    	morphology.granulometry.PatternSpectrum ps1 = new morphology.granulometry.PatternSpectrum();
        ps1.Parameters(1, 5, 1, 0, -9);
        characterizers.add(ps1);
        morphology.granulometry.PatternSpectrum ps2 = new morphology.granulometry.PatternSpectrum();
        ps2.Parameters(1, 13, 2, 0, -9);
        characterizers.add(ps2);
    }

    
    
    
    /**
     * Scores each numeric feature on its own with logistic regression under cross-validation. The
     * result has one row per non-excluded DOUBLE column, holding the first value of Checks() in
     * column 0 and the feature name in column 1. The input table is only read.
     */
    public FichierTabule TestSingleFeature(FichierTabule file, int nbfolds, String classname)
    {
    	// Reusable two-column table: column 0 is overwritten with each feature in turn, and column
    	// 1 keeps the target labels as strings, made the nominal target. Its height equals the
    	// file's, so rows line up index by index.
    	FichierTabule totest = new FichierTabule(file.Height(), new int[]{FichierTabule.DOUBLE,FichierTabule.STRING}, "");
    	totest.setColumn(1, file.getColumnString(file.Target()));
    	totest.TargetNominal(1);
    
    	// One classifier object is reused for every feature; each LearnPredictEvaluate call
    	// replaces what Checks() reports.
    	dataMining.classifiers.GenericClassifier genclass = new dataMining.classifiers.GenericClassifier(new weka.classifiers.functions.Logistic());
    	
    	// First pass counts the rows the result needs. The condition must match the DOUBLE case
    	// below, because nb is the row index there and a mismatch would write past the result's
    	// height.
    	int nb = 0;
    	for (int c=0; c<file.Width(); c++) 
    		if (!file.isExcludedColumn(c) && file.ColumnType(c) == FichierTabule.DOUBLE) nb++;
    	
    	FichierTabule result = new FichierTabule(nb, new int[]{FichierTabule.DOUBLE,FichierTabule.STRING}, "");
    	
    	nb = 0;
    	for (int c=0; c<file.Width(); c++)
    	{
    		if (file.isExcludedColumn(c)) continue;
    		
    		// Only DOUBLE columns produce a row and advance nb. INTEGER columns are reported on
    		// standard output and skipped, and any other type, such as STRING, is skipped
    		// silently.
    		switch(file.ColumnType(c))
    		{
        		case FichierTabule.DOUBLE :
        		{        			
            		totest.setColumn(0, file.getColumnDouble(c));
            		result.setValue(nb, 0, -1.);
            		result.setValue(nb, 1, file.getColumnName(c));
            		
            		try
                	{
            			// A failure is printed with the feature name and row, and the loop
            			// continues, so one bad feature does not stop the scan.
            			genclass.LearnPredictEvaluate(totest, dataMining.classifiers.Classification.KFCV, nbfolds, classname);
                	}
                	catch(Exception e)
                	{
                		System.out.flush();
                		System.err.println("Feature '" + file.getColumnName(c) + "', row " + nb);
        				e.printStackTrace();
        				System.err.flush();
                	}
                	
                	// The score is read after the try block, so it is written whether or not the
                	// call above threw.
                	result.setValue(nb, 0, genclass.Checks()[0]);
                	
                	nb++;
                	
                	break;
        		}
        		
        		case FichierTabule.INTEGER : System.out.println("Souci int column " + c); 
    		}
    	}
    	
    	return result;
    }
	/**
	 * Trains on the rows of one acquisition and tests on another, one numeric feature at a time.
	 * For each feature it records the cross-validation score on the training set, the weighted
	 * testing accuracy in percent, and their difference (Gap). It leaves the file's row selection
	 * on the testing acquisition.
	 */
	public FichierTabule TestSingleFeature(FichierTabule file, int nbfolds, int trainingacquisition, int testingacquisition, dataMining.imbalanceDataSet.DataSetBalancer dsb, String target, String classname)
	{
		// The table must have a column named Acquisition; its rows are split by exact equality
		// with the two acquisition numbers.
		int colacq = file.ColumnNumber("Acquisition");
		file.SelectWhere(colacq, FichierTabule.Equal, trainingacquisition);
		// SaveSelectedRows copies the rows selected by the previous SelectWhere, so the selection
		// must be set immediately before each copy.
		FichierTabule trainingset = filesAndFolders.fichiersTabules.FichierTabuleTools.SaveSelectedRows(file);
		trainingset.setExcludedColumn(colacq, true);
    	trainingset.TargetNominal(target);
    	// Both sets pass through the same balancer with false as its second argument, and every
    	// later step uses the balanced tables. The unbalanced copies only serve to set the target
    	// and exclusions first.
    	FichierTabule training = dsb.Balance(trainingset, false);
    	training.setExcludedColumn(colacq, true);
    	
    	file.SelectWhere(colacq, FichierTabule.Equal, testingacquisition);
		FichierTabule testingset = filesAndFolders.fichiersTabules.FichierTabuleTools.SaveSelectedRows(file);
		testingset.setExcludedColumn(colacq, true);
    	testingset.TargetNominal(target);
    	FichierTabule testing = dsb.Balance(testingset, false);
    	testingset.setExcludedColumn(colacq, true);
    	
    	// Each column pair below is indexed by c across file, training and testing alike, so all
    	// three must share the same column layout.
    	FichierTabule totrain = new FichierTabule(training.Height(),new int[]{FichierTabule.DOUBLE,FichierTabule.STRING},"");
		totrain.setColumn(1,training.getColumnString(training.Target()));
		totrain.TargetNominal(1);
    	FichierTabule totest = new FichierTabule(testing.Height(),new int[]{FichierTabule.DOUBLE,FichierTabule.STRING},"");
		totest.setColumn(1,testing.getColumnString(testing.Target()));
		totest.TargetNominal(1);
    	
    	dataMining.classifiers.GenericClassifier genclass = new dataMining.classifiers.GenericClassifier(new weka.classifiers.functions.Logistic());
    	
    	int nb = 0;
    	// Row count comes from the training table's exclusions and types, the same test the loop
    	// below applies, so every DOUBLE feature gets exactly one row.
    	for (int c=0; c<training.Width(); c++) 
    		if (!training.isExcludedColumn(c) && training.ColumnType(c) == FichierTabule.DOUBLE) nb++;
    	
    	FichierTabule result = new FichierTabule(nb, new int[]{FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.STRING}, "");
    	result.setColumnName(0, "Training");
    	result.setColumnName(1, "Testing");
    	result.setColumnName(2, "Gap");
    	result.setColumnName(3, "Feature");    	
    	
    	nb = 0;
    	for (int c=0; c<file.Width(); c++)
    	{
    		if (training.isExcludedColumn(c)) continue;
			
        	switch(training.ColumnType(c))
        	{
    			case FichierTabule.DOUBLE :
    			{
    				totrain.setColumn(0, training.getColumnDouble(c));
    				totest.setColumn(0, testing.getColumnDouble(c));

    				result.setValue(nb, 0, -1.);
    				result.setValue(nb, 1, -1.);
    				result.setValue(nb, 2, -1.);                		
    				result.setValue(nb, 3, file.getColumnName(c));

                	try
                	{
            			// Cross-validation runs on the training acquisition only; the testing
            			// acquisition never enters this score.
            			genclass.LearnPredictEvaluate(totrain, dataMining.classifiers.Classification.KFCV, nbfolds, classname);
                	}
                	catch(Exception e)
                	{
                		System.out.flush();
        				System.err.println("Feature '" + file.getColumnName(c) + "', row " + nb);
        				e.printStackTrace();
        				System.err.flush();
                	}
                	
                	result.setValue(nb, 0, genclass.Checks()[0]);
                	
                	try
                	{
            			// Training on all of totrain and then classifying totest gives the
            			// cross-acquisition result. It follows the cross-validation call, so the
            			// model used for Predictions() is the one fitted here.
            			genclass.Train(totrain);            			
            			genclass.Classify(totest);
                	}
                	catch(Exception e)
                	{
                		System.out.flush();
        				System.err.println("Feature '" + file.getColumnName(c) + "', row " + nb);
        				e.printStackTrace();
        				System.err.flush();
                	}
                	
                	String[] predictions = genclass.Predictions();
                	
            		// Predictions are matched to testing rows by index and compared with the label
            		// case-insensitively, each row adding its weight. For example, with unit
            		// weights and 45 of 60 rows right, column 1 gets 45 / 60 * 100 = 75. An empty
            		// testing set gives 0 / 0, which is NaN.
            		double sumok = 0, sumko = 0;
    				for (int i=0; i<predictions.length; i++)
    					if (predictions[i].equalsIgnoreCase(totest.getValueString(i, 1)))
    						sumok += totest.Weight(i);
    					else
    						sumko += totest.Weight(i);
    				
    				result.setValue(nb, 1, sumok / (sumok+sumko) * 100);    				
                	
    				// Gap is testing minus training; a training score of 80 with the 75 above
    				// gives -5.
    				result.setValue(nb, 2, result.getValueDouble(nb, 1) - result.getValueDouble(nb, 0));
                	
    				nb++;
                	break;
    			}
    			
                case FichierTabule.INTEGER : System.out.println("Souci int column " + c); 
    		}    		
    	}    	
    	
		return result;
	}
	/**
	 * For each numeric feature alone, holds out one cell line at a time, trains logistic
	 * regression on the rest, and pools weighted hits over all held-out rows. It needs columns
	 * named File and Acquisition, and it leaves the file's column exclusions changed.
	 */
	public FichierTabule TestSingleFeature(FichierTabule file)
	{
		System.out.println("Target = " + file.getColumnName(file.Target()));
		
		int colcells = file.ColumnNumber("File");
		// Cell lines come from the File column through FindCellLines; rows are later grouped by
		// those names.
		List <String> cells = FindCellLines(file.getColumnString(colcells));
		
		file.setExcludedColumn("Acquisition", true);
		file.setExcludedColumn(colcells, true);
		// The clone keeps the starting flags, with Acquisition and File excluded, because each
		// feature pass below rewrites the file's exclusions to keep only column c and the target.
		boolean[] excludedcolumns = file.getExcludedColumn().clone();
		
		dataMining.classifiers.GenericClassifier genclass = new dataMining.classifiers.GenericClassifier(new weka.classifiers.functions.Logistic());
		
		int nb = 0;
    	// The count uses the same exclusion and type test as the loop below, so each DOUBLE
    	// feature gets one row.
    	for (int c=0; c<file.Width(); c++) 
    		if (!file.isExcludedColumn(c) && file.ColumnType(c) == FichierTabule.DOUBLE) nb++;
    	
    	FichierTabule result = new FichierTabule(nb, new int[]{FichierTabule.DOUBLE,FichierTabule.STRING}, "");
    	result.setColumnName(0, "Prediction");
    	result.setColumnName(1, "Feature");
    	
    	nb = 0;
    	for (int c=0; c<file.Width(); c++)
    	{
    		if (excludedcolumns[c]) continue;
    		
    		switch(file.ColumnType(c))
    		{
        		case FichierTabule.DOUBLE :
        		{
        			result.setValue(nb, 0, -1.);
            		result.setValue(nb, 1, file.getColumnName(c));
            		
            		// Each pass first excludes every column and then re-includes the current
            		// feature and the target. DeleteExcluded then yields two-column tables with
            		// the feature and the target.
            		Arrays.fill(file.getExcludedColumn(), true);
            		file.setExcludedColumn(c, false);
            		file.setExcludedColumn(file.Target(), false);
            		
            		// Hits and misses add up over every held-out line, so the score is pooled, not
            		// a mean of per-line scores. For example, 8 of 10 right on one line and 1 of 2
            		// on another gives 9 / 12 = 75, not 65.
            		double sumok = 0, sumko = 0;            		
            		Iterator <?> iter = cells.iterator();
            		
            		// leave-one-cell-line-out: train on the other lines, test on this one
            		while(iter.hasNext())
            		{
            			String celline = (String)iter.next();
            			
            			// Selection is by substring, so every row whose File value contains this
            			// name anywhere is held out together.
            			file.SelectWhere(colcells, FichierTabule.Contains, celline);
            			file.ExcludeSelectedRows();
            			
            			// With this line's rows excluded, the copy holds only the other lines.
            			// Index 1 as target assumes the feature column comes before the target, so
            			// the target must lie after every feature column.
            			FichierTabule training = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcluded(file);
            			training.TargetNominal(1);
            			
            			// Inverting the row exclusion turns the held-out rows into the only
            			// included ones, giving the test set for this line.
            			file.InverseExclusionRows();
            			FichierTabule testing = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcluded(file);
            			
            			// Clearing the row exclusions is needed before the next line's
            			// SelectWhere, or rows held out earlier would stay excluded.
            			file.ClearExcludedRows();
            			
            			try
                    	{
            				genclass.Train(training);            			
                			genclass.Classify(testing);
                    	}
                    	catch(Exception e)
                    	{
                    		System.out.flush();
                    		System.err.println("Feature '" + file.getColumnName(c) + "', row " + nb);
            				e.printStackTrace();
            				System.err.flush();
                    	}
                    	
                    	String[] predictions = genclass.Predictions();
                    	
                    	for (int i=0; i<predictions.length; i++)
                			if (predictions[i].equalsIgnoreCase(testing.getValueString(i, 1)))
                				sumok += testing.Weight(i);
                			else
                				sumko += testing.Weight(i);
                    	
                    	predictions = null;
            		}
            		
            		iter = null;
            		
            		// Division by the total weight of all held-out rows; if no row was ever
            		// classified, the result is NaN.
            		result.setValue(nb, 0, sumok / (sumok+sumko) * 100);
            		
            		nb++;
                	break;
        		} 
        		
        		case FichierTabule.INTEGER : System.out.println("Souci int column " + c + ", " + file.getColumnName(c)); 
    		}
    	}
    	
		return result;
	}
	/**
	 * Takes the text before the first underscore of each File value as its cell-line name; for
	 * example, A12_003 gives A12. A value with no underscore makes indexOf return -1, and
	 * substring then throws StringIndexOutOfBoundsException.
	 */
	private List <String> FindCellLines(String[] images)
	{
		String[] names = new String[images.length];
		for (int i=0; i<images.length; i++)
			names[i] = images[i].substring(0, images[i].indexOf('_'));
		// The names go through lists.ListConverter.ArrayToListWithoutReccurrence, and the callers
		// then iterate the returned list, one pass per entry.
		return lists.ListConverter.ArrayToListWithoutReccurrence(names);
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Trains a random forest on all numeric features of one acquisition, prints its
	 * cross-validation score, then prints its weighted accuracy on another acquisition. Like the
	 * single-feature version, it splits and balances the rows first and leaves the file's
	 * selection on the testing acquisition.
	 */
	public void TestFeatures(FichierTabule file, int nbfolds, int trainingacquisition, int testingacquisition, dataMining.imbalanceDataSet.DataSetBalancer dsb, String target, String classname)
	{		
		int colacq = file.ColumnNumber("Acquisition");
		file.SelectWhere(colacq, FichierTabule.Equal, trainingacquisition);
		FichierTabule trainingset = filesAndFolders.fichiersTabules.FichierTabuleTools.SaveSelectedRows(file);
		trainingset.setExcludedColumn(colacq, true);
    	trainingset.TargetNominal(target);
    	FichierTabule training = dsb.Balance(trainingset, false);
    	training.setExcludedColumn(colacq, true);
    	
    	file.SelectWhere(colacq, FichierTabule.Equal, testingacquisition);
		FichierTabule testingset = filesAndFolders.fichiersTabules.FichierTabuleTools.SaveSelectedRows(file);
		testingset.setExcludedColumn(colacq, true);
    	testingset.TargetNominal(target);
    	FichierTabule testing = dsb.Balance(testingset, false);
    	testing.setExcludedColumn(colacq, true);
    	
    	// Setting the target on file makes file.Target() valid for the loop below, which must not
    	// exclude the target even though it is a STRING column.
    	file.TargetNominal(target);
    	for (int i=0; i<file.Width(); i++)
    		if (file.ColumnType(i) == FichierTabule.STRING && (i != file.Target()))
    		{
    			training.setExcludedColumn(i, true);
        		testing.setExcludedColumn(i, true);
    		}    	
    	// Deleting the excluded columns shifts indices, so the target is set again by name right
    	// after, rather than reusing an index.
    	training = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcludedColumns(training);
		testing = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcludedColumns(testing); 	
    	
    	training.TargetNominal(target);
    	testing.TargetNominal(target);
    	dataMining.classifiers.GenericClassifier genclass = new dataMining.classifiers.GenericClassifier(new weka.classifiers.trees.RandomForest());
    	
    	try
    	{
			// The first value of Checks() from this cross-validation is what gets printed as the
			// Training figure.
			genclass.LearnPredictEvaluate(training, dataMining.classifiers.Classification.KFCV, nbfolds, classname);			
    		System.out.println("Training: " + genclass.Checks()[0]);
    		
			genclass.Train(training);
			genclass.Classify(testing);
			String[] predictions = genclass.Predictions();
			
			double sumok = 0, sumko = 0;
			// Weighted share of testing rows whose prediction equals the target label, ignoring
			// case; an empty testing set prints NaN.
			for (int i=0; i<predictions.length; i++)
				if (predictions[i].equalsIgnoreCase(testing.getValueString(i, testing.Target())))
					sumok += testing.Weight(i);
				else
					sumko += testing.Weight(i);
    		
    		System.out.println("Testing: " + (sumok / (sumok+sumko) * 100));
		}
		catch (Exception e)
		{
			System.out.flush();
			e.printStackTrace();
			System.err.flush();
		}    	
	}
	/**
	 * Leave-one-cell-line-out with a random forest on every column that is neither STRING nor
	 * INTEGER. Weighted hits are pooled over all lines and printed as one percentage. The file
	 * keeps the column exclusions set here.
	 */
	public void TestFeatures(FichierTabule file)
	{
		int colcells = file.ColumnNumber("File");
		List <String> cells = FindCellLines(file.getColumnString(colcells));
		
		dataMining.classifiers.GenericClassifier genclass = new dataMining.classifiers.GenericClassifier(new weka.classifiers.trees.RandomForest());
		
    	// Only the target column survives among text and integer columns, so the classifier sees
    	// numeric features plus the label.
    	for (int i=0; i<file.Width(); i++)
    		if ((file.ColumnType(i) == FichierTabule.STRING || file.ColumnType(i) == FichierTabule.INTEGER) && (i != file.Target()))
    			file.setExcludedColumn(i, true);
    	
    	double sumok = 0, sumko = 0;            		
		Iterator <?> iter = cells.iterator();
		
		while(iter.hasNext())
		{
			String celline = (String)iter.next();
			
			file.SelectWhere(colcells, FichierTabule.Contains, celline);
			file.ExcludeSelectedRows();
			
			FichierTabule training = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcluded(file);
			// Takes the last remaining column as the target, so the target must be the rightmost
			// column after the deletions. The same index is used on the testing table.
			int target = training.Width() - 1;
			training.TargetNominal(target);
			
			file.InverseExclusionRows();
			FichierTabule testing = filesAndFolders.fichiersTabules.FichierTabuleTools.DeleteExcluded(file);
			testing.TargetNominal(target);
			
			// Row exclusions are cleared after each held-out line so that the next SelectWhere
			// starts from all rows.
			file.ClearExcludedRows();
			
			try
        	{
				// The same forest object is retrained from scratch on each fold's training set
				// before classifying that fold.
				genclass.Train(training);            			
    			genclass.Classify(testing);
    			String[] predictions = genclass.Predictions();
    			            			
    			for (int i=0; i<predictions.length; i++)
        			if (predictions[i].equalsIgnoreCase(testing.getValueString(i, target)))
        				sumok += testing.Weight(i);
        			else
        				sumko += testing.Weight(i);
            	
            	predictions = null;
        	}
        	catch(Exception e)
        	{
        		System.out.flush();
				e.printStackTrace();
				System.err.flush();
        	}
		}
		
		iter = null;
		// Pooled over all lines as in the single-feature version; if every fold threw or the folds
		// were empty, both sums are 0 and NaN is printed.
		System.out.println("Prediction: " + (sumok / (sumok+sumko) * 100));
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Pairs a score with the name of the feature pair for the bounded queue in TestDoubleFeatures.
	 */
	private class BestResult implements Comparable <BestResult>
	{
		public String name;
		public double prediction;
		
		public BestResult(double prediction, String name)
		{
			this.name = name;
			this.prediction = prediction;
		}
		
		/**
		 * Lower prediction sorts first, so a PriorityQueue of these has the lowest score at its
		 * head. It never returns 0: equal scores return -1, placing this object first.
		 */
		public int compareTo(BestResult br)
		{
			return (br.prediction < prediction) ? 1 : -1;
		}
	}
	
	/**
	 * Scores every pair of numeric columns with two-feature logistic regression under
	 * cross-validation, keeps the 23 best, and returns them with their scores, lowest kept score
	 * first.
	 */
	public FichierTabule TestDoubleFeatures(FichierTabule file, int nbfolds, String classname)
	{
    	// Columns 0 and 1 take the two features of the current pair, and column 2 holds the target
    	// labels as the nominal target.
    	FichierTabule totest = new FichierTabule(file.Height(), new int[]{FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.STRING}, "");
    	totest.setColumn(2, file.getColumnString(file.Target()));
    	totest.TargetNominal(2);
    
    	dataMining.classifiers.GenericClassifier genclass = new dataMining.classifiers.GenericClassifier(new weka.classifiers.functions.Logistic());    	
    	
    	int maxsize = 23;
    	// The capacity only sizes the heap; the bound of 23 entries is enforced by the check below
    	// and by InsertResult.
    	PriorityQueue <BestResult> bestlist = new PriorityQueue <BestResult>(maxsize);
    	
    	// Holds the lowest score in the queue after each insertion. Its starting 0 matters only
    	// until the queue is full, because the check below lets every pair through before then.
    	double minbest = 0;
    	
    	// c0 stops one short of the last column, since c1 always starts after it, so each
    	// unordered pair is tried once.
    	for (int c0=0; c0<file.Width()-1; c0++)
    	{
    		if (file.isExcludedColumn(c0)) continue;
    		
    		switch(file.ColumnType(c0))
    		{
        		case FichierTabule.DOUBLE :
        		{        			
            		// The first feature is set once per c0 and stays in column 0 while the inner
            		// loop swaps column 1.
            		totest.setColumn(0, file.getColumnDouble(c0));
                	
            		for (int c1=c0+1; c1<file.Width(); c1++)
                	{
                		if (file.isExcludedColumn(c1)) continue;
                		
                		switch(file.ColumnType(c1))
                		{
                    		case FichierTabule.DOUBLE :
                    		{        			
                        		totest.setColumn(1, file.getColumnDouble(c1));
                        		
                        		try
                            	{
                        			// A failed pair is printed with both names, and the score is
                        			// still read below.
                        			genclass.LearnPredictEvaluate(totest, dataMining.classifiers.Classification.KFCV, nbfolds, classname);
                            	}
                            	catch(Exception e)
                            	{
                            		System.out.flush();
                            		System.err.println("Features '" + file.getColumnName(c0) + "' & '" + file.getColumnName(c1) + "'");
                    				e.printStackTrace();
                    				System.err.flush();
                            	}
                            	                            	
                            	// keep only the best maxsize pairs
                            	if (bestlist.size() >= maxsize && !(minbest < genclass.Checks()[0]))
                            		break;
                            	
                            	// Strict improvement is required once the queue is full, so a
                            	// score equal to the current minimum does not replace it.
                            	minbest = InsertResult(bestlist, maxsize, new BestResult(genclass.Checks()[0], file.getColumnName(c0) + "&" + file.getColumnName(c1)));
                            	
                            	break;
                    		} 
                		}
                	}
            		
            		break;
        		}
        		
        		case FichierTabule.INTEGER : System.out.println("Souci int column " + c0); 
    		}
    	}
    	
    	// The result always has 23 rows. Polling the min-heap fills them from lowest to highest
    	// kept score, and if fewer pairs were kept, the loop stops at the first null and later
    	// rows stay unwritten.
    	FichierTabule result = new FichierTabule(maxsize, new int[]{FichierTabule.DOUBLE,FichierTabule.STRING}, "");
    	for (int i=0; i<result.Height(); i++)
    	{
    		BestResult br = bestlist.poll();
    		if (br == null) break;
    		result.setValue(i, 0, br.prediction);
    		result.setValue(i, 1, br.name);
    	}
    	
		return result;
	}	
		
	/**
	 * Drops the lowest entry when the queue is full, adds the new one, and returns the new lowest
	 * score. For example, with maxsize 3 holding 70, 75 and 80, inserting 78 removes 70 and
	 * returns 75. The drop happens before any comparison, so callers must only pass a better entry
	 * when the queue is full.
	 */
	private double InsertResult(PriorityQueue <BestResult> list, int maxsize, BestResult newbr)
	{
		if (list.size() == maxsize) list.poll();
		list.add(newbr);
		return list.peek().prediction;
	}
	

	
}
