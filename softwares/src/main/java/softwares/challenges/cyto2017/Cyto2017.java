/*
 * Builds a fixed list of texture feature extractors, configures each one through its Parameters
 * call, and passes the list to MasterCharacterizer together with the image files, the result
 * string and the CPU count. The directory overload only collects PNG files and forwards them to
 * the list overload. Each private Add method appends one family of configurations. Most families
 * cross a level count of 16, 32, 64 or 128 with either a min-max linear or a histogram-based
 * reducer. The whole list is built before MasterCharacterizer runs, and no state is kept in fields
 * between calls.
 */
package softwares.challenges.cyto2017;

import characterization.ComputableFeatures;
import characterization.MasterCharacterizer;
import characterization.textures.BasicTexturalFeatures;
import characterization.textures.lbp.LocalBinaryPattern;
import characterization.textures.lbp.MultiLBP;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.rlm.FuzzyRLMfeatures;
import characterization.textures.statisticalmatrices.rlm.MultiFuzzyRLM;
import characterization.textures.statisticalmatrices.rlm.MultiRLM;
import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.MultiDZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiFuzzySZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import filesAndFolders.FileNameFilters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.functions.LinearFunctions;

import morphology.StructuringElement;
import morphology.granulometry.PatternSpectrum;

import processing.reducer.FuzzyGLR;
import processing.reducer.HistogramGLR;
import processing.reducer.MinMaxLinearGLR;

/**
 * Has no fields, so one instance can serve several runs; every call to Characterize builds a fresh
 * characterizer list from scratch.
 */
public class Cyto2017 
{
 
  
  /** Characterization of a folder with image data set */
  public void Characterize(String dirpath, String result, int nbCPU)
  { 
    // File.listFiles returns null when dirpath is not a readable directory, so dirpath must name
    // an existing directory. File does not define the order of the returned files, so the order of
    // the list can differ between systems.
    File [] images = new File(dirpath).listFiles(FileNameFilters.ImagesPNG);
    List<File> list = Arrays.asList(images);
    // Forwards to the list overload, so both entry points use the same characterizer set.
    Characterize(list, result, nbCPU);
    list = null;
    images = null;
  }
  
  /** Characterization of image data set */
  public void Characterize(List<File> files, String result, int nbCPU)
  { 
    // The calls below add 48 characterizers (1 + 8 + 2 + 8 + 8 + 2 + 8 + 2 + 4 + 4 + 1). ArrayList
    // grows past this initial capacity on its own, so the value only sizes the first allocation.
    final int nComputables = 43; // Initial capacity of the characterizer list
    List<ComputableFeatures> characterizers = new ArrayList<ComputableFeatures>(nComputables);
    // The order of these calls fixes the order of entries in the list handed to
    // MasterCharacterizer. Reordering, adding or removing a call changes that list.
    AddBasics(characterizers);
    AddSZM(characterizers);
    AddMultiSZM(characterizers);
    AddHaralick(characterizers);
    AddRLM(characterizers);
    AddMultiRLM(characterizers);
    AddDZM(characterizers);
    AddMultiDZM(characterizers);
    AddLBP(characterizers);
    AddMultiLBP(characterizers);
    AddPatternSpectrum(characterizers);
    
    MasterCharacterizer mc = new MasterCharacterizer();
    // Source.Image selects image input for the file list. The null argument and the two true flags
    // go unchanged to MasterCharacterizer, which does all the computing, with nbCPU passed through
    // from the caller.
    mc.Characterize(files, MasterCharacterizer.Source.Image, null, characterizers, result, true, true, nbCPU);
    mc = null;
  }
 
  
  /**
   * Adds a single basic descriptor set configured with 0, the same trailing value that the other
   * families pass as their last or near-last argument.
   */
  private void AddBasics(List<ComputableFeatures> characterizers)
  {
    // Basic descriptors  
    BasicTexturalFeatures btf = new BasicTexturalFeatures();
    btf.Parameters(0);
    characterizers.add(btf);
  }
  
  /**
   * Adds eight SZM configurations: the first argument takes 16, 32, 64 and 128 once with
   * MinMaxLinearGLR and once with HistogramGLR. All other arguments are identical across the
   * eight.
   */
  private void AddSZM(List<ComputableFeatures> characterizers)
  {
    // Partial SZM
    SZMfeatures szm16 = new SZMfeatures();
    // A new reducer object is created for every characterizer, so no two entries in the list share
    // a reducer instance.
    szm16.Parameters(16, 1, new MinMaxLinearGLR(), 0, true);
    characterizers.add(szm16);
    
    SZMfeatures szm32 = new SZMfeatures();
    szm32.Parameters(32, 1, new MinMaxLinearGLR(), 0, true);
    characterizers.add(szm32);
    
    SZMfeatures szm64 = new SZMfeatures();
    szm64.Parameters(64, 1, new MinMaxLinearGLR(), 0, true);
    characterizers.add(szm64);
    
    SZMfeatures szm128 = new SZMfeatures();
    szm128.Parameters(128, 1, new MinMaxLinearGLR(), 0, true);
    characterizers.add(szm128);
    
    SZMfeatures szmhist16 = new SZMfeatures();
    szmhist16.Parameters(16, 1, new HistogramGLR(), 0, true);
    characterizers.add(szmhist16);
    
    SZMfeatures szmhist32 = new SZMfeatures();
    szmhist32.Parameters(32, 1, new HistogramGLR(), 0, true);
    characterizers.add(szmhist32);
    
    SZMfeatures szmhist64 = new SZMfeatures();
    szmhist64.Parameters(64, 1, new HistogramGLR(), 0, true);
    characterizers.add(szmhist64);
    
    SZMfeatures szmhist128 = new SZMfeatures();
    szmhist128.Parameters(128, 1, new HistogramGLR(), 0, true);
    characterizers.add(szmhist128);
  }
  
  /**
   * Adds two multi SZM entries, one per reducer type, with the same remaining arguments as the
   * single SZM entries but without a level count.
   */
  private void AddMultiSZM(List<ComputableFeatures> characterizers)
  {
    // Multi SZM
    MultiSZM mmlin = new MultiSZM();
    mmlin.Parameters(1, new MinMaxLinearGLR(), 0, true);
    characterizers.add(mmlin);
    
    MultiSZM hist = new MultiSZM();
    hist.Parameters(1, new HistogramGLR(), 0, true);
    characterizers.add(hist);
  }
  
  /**
   * Adds five fuzzy SZM configurations over all fuzzy zones. The interval count 1, 2, 3, 5 or 7 is
   * passed both to FuzzyGLR and to DecreasingLinearFrom_01_N0, and 8 is FuzzyGLR's second argument
   * every time.
   */
  private void AddFuzzySZM(List<ComputableFeatures> characterizers)
  {
    // Fuzzy SZM with different number of intervals
    FuzzySZMfeatures fszm1 = new FuzzySZMfeatures();
    // Both occurrences of the count must change together. For fszm5, for example, that means
    // FuzzyGLR(5, 8, ...) with DecreasingLinearFrom_01_N0(5).
    fszm1.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(1, 8, LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, true);
    characterizers.add(fszm1);
     
    FuzzySZMfeatures fszm2 = new FuzzySZMfeatures();
    fszm2.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(2, 8, LinearFunctions.DecreasingLinearFrom_01_N0(2)), 0, true);
    characterizers.add(fszm2);

    FuzzySZMfeatures fszm3 = new FuzzySZMfeatures();
    fszm3.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(3, 8, LinearFunctions.DecreasingLinearFrom_01_N0(3)), 0, true);
    characterizers.add(fszm3);

    FuzzySZMfeatures fszm5 = new FuzzySZMfeatures();
    fszm5.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(5, 8, LinearFunctions.DecreasingLinearFrom_01_N0(5)), 0, true);
    characterizers.add(fszm5);

    FuzzySZMfeatures fszm7 = new FuzzySZMfeatures();
    fszm7.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(7, 8, LinearFunctions.DecreasingLinearFrom_01_N0(7)), 0, true);
    characterizers.add(fszm7);
  }
  
  private void AddMultiFuzzySZM(List<ComputableFeatures> characterizers)
  {  
    // Six weights, all 1.0; this one array object is passed to all three instances below.
    double [] weights = {1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
    
    MultiFuzzySZM mfszm =  new MultiFuzzySZM();
    // The integer triples used here are (1, 11, 2), (2, 17, 3) and (5, 30, 5), followed by all
    // fuzzy zones, 0, true and the shared weights.
    mfszm.Parameters(1, 11, 2, FuzzySZMfeatures.AllPossibleFuzzyZones, 0, true, weights);
    characterizers.add(mfszm);
    MultiFuzzySZM mfszm3 =  new MultiFuzzySZM();
    mfszm3.Parameters(2, 17, 3, FuzzySZMfeatures.AllPossibleFuzzyZones, 0, true, weights);
    characterizers.add(mfszm3);
    MultiFuzzySZM mfszm5 =  new MultiFuzzySZM();
    mfszm5.Parameters(5, 30, 5, FuzzySZMfeatures.AllPossibleFuzzyZones, 0, true, weights);
    characterizers.add(mfszm5);
  }
  
  /**
   * Adds eight Haralick configurations on the same 16 to 128 by two-reducer grid. Here the reducer
   * comes first and the level count second, the reverse of the SZM and RLM calls.
   */
  private void AddHaralick(List<ComputableFeatures> characterizers)
  {
    // Haralick
    Haralick hmml16 = new Haralick();
    hmml16.Parameters(new MinMaxLinearGLR(), 16, 0);
    characterizers.add(hmml16);
    
    Haralick hmml32 = new Haralick();
    hmml32.Parameters(new MinMaxLinearGLR(), 32, 0);
    characterizers.add(hmml32);
    
    Haralick hmml64 = new Haralick();
    hmml64.Parameters(new MinMaxLinearGLR(), 64, 0);
    characterizers.add(hmml64);
    
    Haralick hmml128 = new Haralick();
    hmml128.Parameters(new MinMaxLinearGLR(), 128, 0);
    characterizers.add(hmml128);
    
    Haralick hhist16 = new Haralick();
    hhist16.Parameters(new HistogramGLR(), 16, 0);
    characterizers.add(hhist16);
    
    Haralick hhist32 = new Haralick();
    hhist32.Parameters(new HistogramGLR(), 32, 0);
    characterizers.add(hhist32);
    
    Haralick hhist64 = new Haralick();
    hhist64.Parameters(new HistogramGLR(), 64, 0);
    characterizers.add(hhist64);
    
    Haralick hhist128 = new Haralick();
    hhist128.Parameters(new HistogramGLR(), 128, 0);
    characterizers.add(hhist128);
  }
  
  /**
   * Adds eight RLM configurations on the same level count and reducer grid. RLM takes only three
   * arguments: it has no second value of 1 and no trailing boolean, unlike SZM.
   */
  private void AddRLM(List<ComputableFeatures> characterizers)
  {
    // Partial RLM
    RLMfeatures rlm16 = new RLMfeatures();
    rlm16.Parameters(16, new MinMaxLinearGLR(), 0);
    characterizers.add(rlm16);
    
    RLMfeatures rlm32 = new RLMfeatures();
    rlm32.Parameters(32, new MinMaxLinearGLR(), 0);
    characterizers.add(rlm32);
    
    RLMfeatures rlm64 = new RLMfeatures();
    rlm64.Parameters(64, new MinMaxLinearGLR(), 0);
    characterizers.add(rlm64);
    
    RLMfeatures rlm128 = new RLMfeatures();
    rlm128.Parameters(128, new MinMaxLinearGLR(), 0);
    characterizers.add(rlm128);
    
    RLMfeatures rlmhist16 = new RLMfeatures();
    rlmhist16.Parameters(16, new HistogramGLR(), 0);
    characterizers.add(rlmhist16);
    
    RLMfeatures rlmhist32 = new RLMfeatures();
    rlmhist32.Parameters(32, new HistogramGLR(), 0);
    characterizers.add(rlmhist32);
    
    RLMfeatures rlmhist64 = new RLMfeatures();
    rlmhist64.Parameters(64, new HistogramGLR(), 0);
    characterizers.add(rlmhist64);
    
    RLMfeatures rlmhist128 = new RLMfeatures();
    rlmhist128.Parameters(128, new HistogramGLR(), 0);
    characterizers.add(rlmhist128);
  }
  
  /**
   * Adds two multi RLM entries, one per reducer type, each taking only the reducer and 0.
   */
  private void AddMultiRLM(List<ComputableFeatures> characterizers)
  {
    // Multi RLM
    MultiRLM mmlin = new MultiRLM();
    mmlin.Parameters(new MinMaxLinearGLR(), 0);
    characterizers.add(mmlin);
    
    MultiRLM hist = new MultiRLM();
    hist.Parameters(new HistogramGLR(), 0);
    characterizers.add(hist);
  }
  
  private void AddFuzzyRLM(List<ComputableFeatures> characterizers)
  {
// Fuzzy RLM with different number of intervals
    int fuzzy = 1;
    FuzzyRLMfeatures frlm1 = new FuzzyRLMfeatures();
    frlm1.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
    characterizers.add(frlm1);
     
    fuzzy = 2;
    FuzzyRLMfeatures frlm2 = new FuzzyRLMfeatures();
    frlm2.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
    characterizers.add(frlm2);

    fuzzy = 3;
    FuzzyRLMfeatures frlm3 = new FuzzyRLMfeatures();
    frlm3.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
    characterizers.add(frlm3);

    fuzzy = 5;
    FuzzyRLMfeatures frlm5 = new FuzzyRLMfeatures();
    frlm5.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
    characterizers.add(frlm5);

    fuzzy = 7;
    FuzzyRLMfeatures frlm7 = new FuzzyRLMfeatures();
    frlm7.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
    characterizers.add(frlm7);
    
  }
  
  private void AddMultiFuzzyRLM(List<ComputableFeatures> characterizers)
  {  
    // The same six-element, all 1.0 weights array is shared by the three multi fuzzy RLM
    // instances.
    double [] weights = {1.0, 1.0, 1.0, 1.0, 1.0, 1.0};

    MultiFuzzyRLM mfrlm =  new MultiFuzzyRLM();
    // Uses the same integer triples as the multi fuzzy SZM setup, but has no boolean argument
    // before the weights.
    mfrlm.Parameters(1, 11, 2, FuzzyRLMfeatures.AllPossibleFuzzyZones, 0, weights);
    characterizers.add(mfrlm);
    MultiFuzzyRLM mfrlm3 =  new MultiFuzzyRLM();
    mfrlm3.Parameters(2, 17, 3, FuzzyRLMfeatures.AllPossibleFuzzyZones, 0, weights);
    characterizers.add(mfrlm3);
    MultiFuzzyRLM mfrlm5 =  new MultiFuzzyRLM();
    mfrlm5.Parameters(5, 30, 5, FuzzyRLMfeatures.AllPossibleFuzzyZones, 0, weights);
    characterizers.add(mfrlm5);

    // Clears only the local reference; the three instances were already given the array.
    weights = null;
  }
  
  /**
   * Adds eight DZM configurations on the same level count and reducer grid. Each gets its own
   * StructuringElement built from {3, MONTANARI}, with the flags true and false ahead of the
   * reducer.
   */
  private void AddDZM(List<ComputableFeatures> characterizers)
  {
    // Partial DZM
    DZMfeatures rlm16 = new DZMfeatures();
    // The structuring element is rebuilt for every entry, like the reducer, so no two
    // characterizers share one.
    rlm16.Parameters(16, 1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new MinMaxLinearGLR(), 0, true);
    characterizers.add(rlm16);
    
    DZMfeatures rlm32 = new DZMfeatures();
    rlm32.Parameters(32, 1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new MinMaxLinearGLR(), 0, true);
    characterizers.add(rlm32);
    
    DZMfeatures rlm64 = new DZMfeatures();
    rlm64.Parameters(64, 1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new MinMaxLinearGLR(), 0, true);
    characterizers.add(rlm64);
    
    DZMfeatures rlm128 = new DZMfeatures();
    rlm128.Parameters(128, 1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new MinMaxLinearGLR(), 0, true);
    characterizers.add(rlm128);
    
    DZMfeatures rlmhist16 = new DZMfeatures();
    rlmhist16.Parameters(16, 1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new HistogramGLR(), 0, true);
    characterizers.add(rlmhist16);
    
    DZMfeatures rlmhist32 = new DZMfeatures();
    rlmhist32.Parameters(32, 1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new HistogramGLR(), 0, true);
    characterizers.add(rlmhist32);
    
    DZMfeatures rlmhist64 = new DZMfeatures();
    rlmhist64.Parameters(64, 1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new HistogramGLR(), 0, true);
    characterizers.add(rlmhist64);
    
    DZMfeatures rlmhist128 = new DZMfeatures();
    rlmhist128.Parameters(128, 1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new HistogramGLR(), 0, true);
    characterizers.add(rlmhist128);
  }
  
  /**
   * Adds two multi DZM entries, one per reducer type, with the same structuring element and flags
   * as the single DZM entries but no level count.
   */
  private void AddMultiDZM(List<ComputableFeatures> characterizers)
  {
    // Multi DZM
    MultiDZM mmlin = new MultiDZM();
    mmlin.Parameters(1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new MinMaxLinearGLR(), 0, true);
    characterizers.add(mmlin);
    
    MultiDZM hist = new MultiDZM();
    hist.Parameters(1, new StructuringElement(new Object [] {3, StructuringElement.MONTANARI}), true, false, new HistogramGLR(), 0, true);
    characterizers.add(hist);
  }
  
  /**
   * Adds four LBP configurations: the structuring element's first value is 1 or 2, with type LBP
   * and 8 as its other entries. Each element is paired once with UNIFORM and once with UNIFORM2.
   */
  private void AddLBP(List<ComputableFeatures> characterizers)
  {
    LocalBinaryPattern lbp1 = new LocalBinaryPattern();
    lbp1.Parameters(new StructuringElement(new Object[]{1, StructuringElement.LBP, 8}), LocalBinaryPattern.UNIFORM, 0);
    characterizers.add(lbp1);
    
    LocalBinaryPattern lbp2 = new LocalBinaryPattern();
    lbp2.Parameters(new StructuringElement(new Object[]{2, StructuringElement.LBP, 8}), LocalBinaryPattern.UNIFORM, 0);
    characterizers.add(lbp2);
    
    LocalBinaryPattern lbp21 = new LocalBinaryPattern();
    lbp21.Parameters(new StructuringElement(new Object[]{1, StructuringElement.LBP, 8}), LocalBinaryPattern.UNIFORM2, 0);
    characterizers.add(lbp21);
    
    LocalBinaryPattern lbp22 = new LocalBinaryPattern();
    lbp22.Parameters(new StructuringElement(new Object[]{2, StructuringElement.LBP, 8}), LocalBinaryPattern.UNIFORM2, 0);
    characterizers.add(lbp22);
  }
  
  private void AddMultiLBP(List<ComputableFeatures> characterizers)
  {
    // Three weights, all 1.0, shared by the four MultiLBP instances below.
    double [] threeweights = {1.0, 1.0, 1.0};
    MultiLBP mlbp1 =  new MultiLBP();
    // The triples (1, 3, 1) and (1, 5, 2) are each used with MultiLBP.UNIFORM and then with
    // UNIFORM2, giving four entries.
    mlbp1.Parameters(1, 3, 1, 0, MultiLBP.UNIFORM, threeweights);
    characterizers.add(mlbp1);
    MultiLBP mlbp2 =  new MultiLBP();
    mlbp2.Parameters(1, 5, 2, 0, MultiLBP.UNIFORM, threeweights);
    characterizers.add(mlbp2);
    
    MultiLBP mlbp12 =  new MultiLBP();
    mlbp12.Parameters(1, 3, 1, 0, MultiLBP.UNIFORM2, threeweights);
    characterizers.add(mlbp12);
    MultiLBP mlbp22 =  new MultiLBP();
    mlbp22.Parameters(1, 5, 2, 0, MultiLBP.UNIFORM2, threeweights);
    characterizers.add(mlbp22);
    
    // Only drops the local reference after all four instances have received the array.
    threeweights = null;
  }
  
  private void AddPatternSpectrum(List<ComputableFeatures> characterizers)
  {
    PatternSpectrum ps1 = new PatternSpectrum();
    // Adds one pattern spectrum configuration, (1, 5, 1, 0, -1). It is the last entry, so it ends
    // the list that MasterCharacterizer receives.
    ps1.Parameters(1, 5, 1, 0, -1);
    characterizers.add(ps1);
  }
}
