/*
 * Walks a directory of patient folders, each holding visit folders, each holding one folder of PNG
 * slices per map, and runs one of three jobs on it: measuring the largest tumour extents,
 * comparing three mask stacks, or computing texture features. The two public Characterize methods
 * gather the selected map folders, and for the masked variant a matching list of mask folders, in
 * sorted patient, visit and folder order. They then pass these lists to the private Characterize,
 * which builds the feature list through AddBasics and hands the whole batch to
 * MasterCharacterizer. The three FileFilter fields are the shared state that every walk uses to
 * pick out patients, visits and map folders.
 */
package softwares.ohsu.breastcancer;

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

import dv.DV;
import dv.DvIO;
import dv.DvTools;

import filesAndFolders.FileFilters;
import filesAndFolders.FileNameFilters;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mathematics.functions.LinearFunctions;
import mathematics.primitives.pointsTiTi.Point;

import measures.Measures3D;

import morphology.StructuringElement3D;
import morphology.granulometry.PatternSpectrum;

import processing.reducer.FuzzyGLR;
import processing.reducer.HistogramGLR;
import processing.reducer.MinMaxLinearGLR;

import utils.LogFile;

/**
 * Holds no state other than the three folder filters, so one instance can run several jobs one
 * after another.
 */
public class BreastTumorsCharacterizer {

    // Patient folders start with "S"
    private FileFilter ffpatients = (File file) -> {
        // Plain files are rejected even when their names start with "S", so only folders count as
        // patients.
        return file.isDirectory() && file.getName().startsWith("S");
    };
    // Visit folders contain "V1" or "V2"
    private FileFilter ffvisits = (File file) -> {
        // The first-character test drops hidden names such as ".V1", and the contains tests accept
        // any name holding "V1" or "V2", so "V12" or "preV2" also pass as visits.
        return file.isDirectory() && 
                (file.getName().charAt(0) != '.') && 
                (file.getName().contains("V1") || file.getName().contains("V2"));
    };
    /**
     * Accepts every non-hidden subdirectory of a visit; the map and mask folders are listed
     * through this filter before ToProcess narrows them down.
     */
    private FileFilter ffdir = (File file) -> {
        return file.isDirectory() && !file.getName().startsWith(".");
    };

    /**
     * For every patient, reads the stack in V1/<map> and then V2/<map>, and takes the bounding box
     * from Measures3D after Basics(26). It keeps a separate running maximum per axis for each
     * visit and prints both triples. Each extent is max minus min, truncated to int, so a box
     * running from x = 10 to x = 14 counts as 4, not 5. The maxima start at 0, so if every read
     * fails the printed sizes are all zero.
     */
    public void BiggestBoundingBoxes(String directory, String map) {
        File[] patients = new File(directory).listFiles(ffpatients);
        if (patients == null || patients.length == 0) {
            throw new IllegalArgumentException("No patients found into directory " + directory);
        }
        // Sorting makes patients run in name order, so any stack traces from failed reads appear
        // in that order.
        Arrays.sort(patients);

        Measures3D measures;
        Point min;
        Point max;
        int sx, sy, sz;
        int sizex1 = 0, sizey1 = 0, sizez1 = 0;
        int sizex2 = 0, sizey2 = 0, sizez2 = 0;
        for (int p = 0; p < patients.length; p++) {
            try {
                // Unlike ffvisits, this path needs the visit folders to be named exactly V1 and
                // V2.
                measures = new Measures3D(DvIO.ReadFromStack(patients[p].getAbsolutePath() + "/V1/" + map + "/", FileNameFilters.ImagesPNG));
                measures.Basics(26);

                min = measures.box.getMin();
                max = measures.box.getMax();
                sx = (int) (max.getX() - min.getX());
                sy = (int) (max.getY() - min.getY());
                sz = (int) (max.getZ() - min.getZ());
                if (sizex1 < sx) {
                    sizex1 = sx;
                }
                if (sizey1 < sy) {
                    sizey1 = sy;
                }
                if (sizez1 < sz) {
                    sizez1 = sz;
                }

                max = null;
                min = null;
                measures = null;

                // If the V1 read throws, control jumps to the catch and the V2 stack of that
                // patient is not measured either.
                measures = new Measures3D(DvIO.ReadFromStack(patients[p].getAbsolutePath() + "/V2/" + map + "/", FileNameFilters.ImagesPNG));
                measures.Basics(26);

                min = measures.box.getMin();
                max = measures.box.getMax();
                sx = (int) (max.getX() - min.getX());
                sy = (int) (max.getY() - min.getY());
                sz = (int) (max.getZ() - min.getZ());
                if (sizex2 < sx) {
                    sizex2 = sx;
                }
                if (sizey2 < sy) {
                    sizey2 = sy;
                }
                if (sizez2 < sz) {
                    sizez2 = sz;
                }

                max = null;
                min = null;
                measures = null;
            } catch (IOException ex) {
                // A failed read only prints its trace; the loop moves on to the next patient and
                // the maxima keep the values found so far.
                ex.printStackTrace();
            }
        }
        patients = null;

        System.out.println("V1 => " + sizex1 + " " + sizey1 + " " + sizez1);
        System.out.println("V2 => " + sizex2 + " " + sizey2 + " " + sizez2);
        return;
    }

    /**
     * For each visit folder of each patient, reads the _chiFXL, _chiFXR2 and _chiFXR3 stacks and
     * writes to a log in the working directory which of the three pairs differ. The log is started
     * before the loop and stopped after it, so every addComment call falls between StartNewLog and
     * Stop.
     */
    public void CompareMasks(String directory) throws FileNotFoundException, IOException {
        File[] patients = new File(directory).listFiles(ffpatients);
        if (patients == null || patients.length == 0) {
            throw new IllegalArgumentException("No patients found into directory " + directory);
        }
        Arrays.sort(patients);

        LogFile log = new LogFile();
        log.StartNewLog(this, "./");

        File[] visits;
        DV dv0, dv1, dv2;
        for (int p = 0; p < patients.length; p++) {
            // Any directory inside a patient is treated as a visit here, not only those accepted
            // by ffvisits.
            visits = new File(patients[p].getAbsolutePath()).listFiles(FileFilters.Directories);
            for (int v = 0; v < visits.length; v++) {
                try {
                    dv0 = DvIO.ReadFromStack(visits[v].getAbsolutePath() + "/_chiFXL/", FileNameFilters.ImagesPNG);
                    dv1 = DvIO.ReadFromStack(visits[v].getAbsolutePath() + "/_chiFXR2/", FileNameFilters.ImagesPNG);
                    dv2 = DvIO.ReadFromStack(visits[v].getAbsolutePath() + "/_chiFXR3/", FileNameFilters.ImagesPNG);
                    // The visit header is logged only after all three stacks have loaded, so a
                    // visit with a missing stack leaves no entry in the log.
                    log.addComment(patients[p].getName() + "/" + visits[v].getName());
                    if (!DvTools.areEqual(dv0, dv1)) {
                        log.addComment("     - _chiFXL and _chiFXR2 are difference");
                    }
                    if (!DvTools.areEqual(dv0, dv2)) {
                        log.addComment("     - _chiFXL and _chiFXR3 are difference");
                    }
                    if (!DvTools.areEqual(dv1, dv2)) {
                        log.addComment("     - _chiFXR2 and _chiFXR3 are difference");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Arrays.fill(visits, null);
            visits = null;
        }
        patients = null;
        log.Stop();
    }

    /**
     * Gathers, for every visit of every patient, each map folder whose name contains one of the
     * requested map strings, and characterizes them all in one batch without masks. Folders are
     * added in patient, visit and folder-name order, and that order is the order of the list
     * passed to MasterCharacterizer.
     */
    public void Characterize(String directory, List<String> maps, String result, int nbCPU) {
        // 1237 is only the starting capacity; the list grows past it if more folders match.
        List<File> files = new ArrayList<>(1237);

        File[] patients = new File(directory).listFiles(ffpatients);
        if (patients == null || patients.length == 0) {
            throw new IllegalArgumentException("No patients found into directory " + directory);
        }
        Arrays.sort(patients);

        File[] visits, pks;
        for (int p = 0; p < patients.length; p++) {

            visits = new File(patients[p].getAbsolutePath()).listFiles(ffvisits);
            Arrays.sort(visits);
            // This check runs while the folders are being gathered, before any feature is
            // computed. A patient with V1, V2 and a third folder such as "V2b" therefore stops the
            // whole run with nothing computed.
            if (visits.length != 2) {
                throw new IllegalArgumentException(patients[p].getAbsolutePath() + " does not contain 2 visits (V1 and V2)");
            }

            for (int v = 0; v < visits.length; v++) {
                pks = new File(visits[v].getAbsolutePath()).listFiles(ffdir);
                Arrays.sort(pks);

                // Keep only the folders matching one of the requested maps
                for (int k = 0; k < pks.length; k++) {
                    // The match is by substring, so a request for "T1" also selects a folder named
                    // "T1post".
                    if (ToProcess(pks[k].getName(), maps)) {
                        files.add(pks[k]);
                    }
                }
                pks = null;
            }
            visits = null;
        }
        patients = null;

        // Passing null for the masks selects the overload's unmasked path, so features are
        // computed on the whole image stack.
        Characterize(files, null, result, nbCPU);
        files.clear();
        files = null;
    }

    /**
     * Same walk and checks as Characterize, except that every selected map folder is paired with
     * the mask folder of its own visit. The two lists grow together, so files.get(i) and
     * masks.get(i) always come from the same visit. The mask path is built from maskname without
     * checking that the folder exists.
     */
    public void CharacterizeWithMasks(String directory, List<String> maps, String maskname, String result, int nbCPU) {
        List<File> files = new ArrayList<>(1237);
        List<File> masks = new ArrayList<>(1237);

        File[] patients = new File(directory).listFiles(ffpatients);
        if (patients == null || patients.length == 0) {
            throw new IllegalArgumentException("No patients found into directory " + directory);
        }
        Arrays.sort(patients);

        File[] visits, pks;
        File mask;
        for (int p = 0; p < patients.length; p++) {

            visits = new File(patients[p].getAbsolutePath()).listFiles(ffvisits);
            Arrays.sort(visits);
            if (visits.length != 2) {
                throw new IllegalArgumentException(patients[p].getAbsolutePath() + " does not contain 2 visits (V1 and V2)");
            }

            for (int v = 0; v < visits.length; v++) {
                pks = new File(visits[v].getAbsolutePath()).listFiles(ffdir);
                Arrays.sort(pks);
                // One mask per visit, shared by all its maps
                mask = new File(visits[v].getAbsolutePath() + "/" + maskname + "/");

                for (int k = 0; k < pks.length; k++) {
                    if (ToProcess(pks[k].getName(), maps)) {
                        files.add(pks[k]);
                        // Adding to masks right after files keeps both lists the same length;
                        // adding to one without the other would pair maps with masks from another
                        // visit.
                        masks.add(mask);
                    }
                }
                Arrays.fill(pks, null);
                pks = null;
                mask = null;
            }
            visits = null;
        }
        patients = null;

        Characterize(files, masks, result, nbCPU);
        files.clear();
        files = null;
    }

    /**
     * Builds the list of feature computers and runs MasterCharacterizer on the gathered folders as
     * image sequences with a margin of 2, writing to result and using nbCPU workers. The masks
     * argument is null when it comes from the unmasked entry point. The two true flags are passed
     * through unchanged.
     */
    private void Characterize(List<File> files, List<File> masks, String result, int nbCPU) {

        // 43 is only an initial capacity and does not limit how many feature computers can be
        // added.
        List<ComputableFeatures> characterizers = new ArrayList<>(43);

        // Only the basic textural features are added here. Adding more families means calling the
        // other Add... helpers on the same list before mc.Characterize runs.
        AddBasics(characterizers);

        MasterCharacterizer mc = new MasterCharacterizer();
        mc.Margin(2);
        mc.Characterize(
                files,
                MasterCharacterizer.Source.ImageSequence,
                masks,
                characterizers,
                result,
                true,
                true,
                nbCPU);
        mc = null;
    }
    
    /**
     * Adds a single BasicTexturalFeatures configured with 0.
     */
    private void AddBasics(List<ComputableFeatures> characterizers) {
        BasicTexturalFeatures btf = new BasicTexturalFeatures();
        btf.Parameters(0);
        characterizers.add(btf);
    }

    /**
     * Adds eleven size-zone configurations. Six use MinMaxLinearGLR with 8, 16, 32, 64, 128 and
     * 256, and five use HistogramGLR with 8 through 128. All other arguments are the same, and
     * every one gets its own reducer instance.
     */
    private void AddSZM(List<ComputableFeatures> characterizers) {
        SZMfeatures szm8 = new SZMfeatures();
        szm8.Parameters(8, 1, new MinMaxLinearGLR(), 0, true);
        characterizers.add(szm8);
        SZMfeatures szm16 = new SZMfeatures();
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
        SZMfeatures szm256 = new SZMfeatures();
        szm256.Parameters(256, 1, new MinMaxLinearGLR(), 0, true);
        characterizers.add(szm256);
        SZMfeatures szmhist8 = new SZMfeatures();
        szmhist8.Parameters(8, 1, new HistogramGLR(), 0, true);
        characterizers.add(szmhist8);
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
     * Adds two MultiSZM computers that differ only in the reducer, first MinMaxLinearGLR and then
     * HistogramGLR.
     */
    private void AddMultiSZM(List<ComputableFeatures> characterizers) {
        MultiSZM mmlin = new MultiSZM();
        mmlin.Parameters(1, new MinMaxLinearGLR(), 0, true);
        characterizers.add(mmlin);
        MultiSZM hist = new MultiSZM();
        hist.Parameters(1, new HistogramGLR(), 0, true);
        characterizers.add(hist);
    }

    /**
     * Adds four fuzzy size-zone computers for the values 1, 3, 7 and 11. Each value is given both
     * as the first FuzzyGLR argument and to DecreasingLinearFrom_01_N0, so the two always agree,
     * while the second FuzzyGLR argument stays at 8.
     */
    private void AddFuzzySZM(List<ComputableFeatures> characterizers) {
        FuzzySZMfeatures fszm1 = new FuzzySZMfeatures();
        fszm1.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(1, 8, LinearFunctions.DecreasingLinearFrom_01_N0(1)), 0, true);
        characterizers.add(fszm1);
        FuzzySZMfeatures fszm3 = new FuzzySZMfeatures();
        fszm3.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(3, 8, LinearFunctions.DecreasingLinearFrom_01_N0(3)), 0, true);
        characterizers.add(fszm3);
        FuzzySZMfeatures fszm7 = new FuzzySZMfeatures();
        fszm7.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(7, 8, LinearFunctions.DecreasingLinearFrom_01_N0(7)), 0, true);
        characterizers.add(fszm7);
        FuzzySZMfeatures fszm11 = new FuzzySZMfeatures();
        fszm11.Parameters(FuzzySZMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(11, 8, LinearFunctions.DecreasingLinearFrom_01_N0(11)), 0, true);
        characterizers.add(fszm11);
    }

    /**
     * Adds two multi fuzzy size-zone computers with leading arguments 1, 11, 2 and 2, 17, 3. Both
     * receive the same six-element weights array, all ones.
     */
    private void AddMultiFuzzySZM(List<ComputableFeatures> characterizers) {
        double[] weights = new double[]{1.0, 1.0, 1.0, 1.0, 1.0, 1.0};

        MultiFuzzySZM mfszm = new MultiFuzzySZM();
        mfszm.Parameters(1, 11, 2, FuzzySZMfeatures.AllPossibleFuzzyZones, 0, true, weights);
        characterizers.add(mfszm);
        MultiFuzzySZM mfszm3 = new MultiFuzzySZM();
        mfszm3.Parameters(2, 17, 3, FuzzySZMfeatures.AllPossibleFuzzyZones, 0, true, weights);
        characterizers.add(mfszm3);
    }

    /**
     * Adds one Haralick computer using MinMaxLinearGLR with 8.
     */
    private void AddHaralick(List<ComputableFeatures> characterizers) {
        Haralick hmml8 = new Haralick();
        hmml8.Parameters(new MinMaxLinearGLR(), 8, 0);
        characterizers.add(hmml8);
    }

    /**
     * Adds eleven run-length configurations with the same split as AddSZM: six MinMaxLinearGLR
     * ones from 8 to 256 and five HistogramGLR ones from 8 to 128.
     */
    private void AddRLM(List<ComputableFeatures> characterizers) {
        RLMfeatures rlm8 = new RLMfeatures();
        rlm8.Parameters(8, new MinMaxLinearGLR(), 0);
        characterizers.add(rlm8);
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
        RLMfeatures rlm256 = new RLMfeatures();
        rlm256.Parameters(256, new MinMaxLinearGLR(), 0);
        characterizers.add(rlm256);
        RLMfeatures rlmhist8 = new RLMfeatures();
        rlmhist8.Parameters(8, new HistogramGLR(), 0);
        characterizers.add(rlmhist8);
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
     * Adds two MultiRLM computers, one per reducer, in the same order as AddMultiSZM.
     */
    private void AddMultiRLM(List<ComputableFeatures> characterizers) {
        MultiRLM mmlin = new MultiRLM();
        mmlin.Parameters(new MinMaxLinearGLR(), 0);
        characterizers.add(mmlin);
        MultiRLM hist = new MultiRLM();
        hist.Parameters(new HistogramGLR(), 0);
        characterizers.add(hist);
    }

    /**
     * The fuzzy variable is reassigned before each block, so each FuzzyGLR and its linear function
     * get the same value: 1, 3, 7, then 11.
     */
    private void AddFuzzyRLM(List<ComputableFeatures> characterizers) {
        FuzzyRLMfeatures frlm1 = new FuzzyRLMfeatures();
        int fuzzy = 1;
        frlm1.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm1);
        FuzzyRLMfeatures frlm3 = new FuzzyRLMfeatures();
        fuzzy = 3;
        frlm3.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm3);
        FuzzyRLMfeatures frlm7 = new FuzzyRLMfeatures();
        fuzzy = 7;
        frlm7.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm7);
        FuzzyRLMfeatures frlm11 = new FuzzyRLMfeatures();
        fuzzy = 11;
        frlm11.Parameters(FuzzyRLMfeatures.AllPossibleFuzzyZones, new FuzzyGLR(fuzzy, 8, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy)), 0);
        characterizers.add(frlm11);
    }

    /**
     * Follows AddMultiFuzzySZM with the same leading arguments and the shared six-element weights
     * array, but with no boolean flag.
     */
    private void AddMultiFuzzyRLM(List<ComputableFeatures> characterizers) {
        double[] weights = new double[]{1.0, 1.0, 1.0, 1.0, 1.0, 1.0};

        MultiFuzzyRLM mfrlm = new MultiFuzzyRLM();
        mfrlm.Parameters(1, 11, 2, FuzzyRLMfeatures.AllPossibleFuzzyZones, 0, weights);
        characterizers.add(mfrlm);
        MultiFuzzyRLM mfrlm3 = new MultiFuzzyRLM();
        mfrlm3.Parameters(2, 17, 3, FuzzyRLMfeatures.AllPossibleFuzzyZones, 0, weights);
        characterizers.add(mfrlm3);
        weights = null;
    }

    /**
     * Adds eleven distance-zone configurations with the same 8 to 256 and 8 to 128 split as
     * AddSZM, even though the variables are named rlm. Each one builds its own
     * StructuringElement3D(3, MONTANARI) and uses false, false, 0 and true.
     */
    private void AddDZM(List<ComputableFeatures> characterizers) {
        DZMfeatures rlm8 = new DZMfeatures();
        rlm8.Parameters(8, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new MinMaxLinearGLR(), 0, true);
        characterizers.add(rlm8);
        DZMfeatures rlm16 = new DZMfeatures();
        rlm16.Parameters(16, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new MinMaxLinearGLR(), 0, true);
        characterizers.add(rlm16);
        DZMfeatures rlm32 = new DZMfeatures();
        rlm32.Parameters(32, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new MinMaxLinearGLR(), 0, true);
        characterizers.add(rlm32);
        DZMfeatures rlm64 = new DZMfeatures();
        rlm64.Parameters(64, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new MinMaxLinearGLR(), 0, true);
        characterizers.add(rlm64);
        DZMfeatures rlm128 = new DZMfeatures();
        rlm128.Parameters(128, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new MinMaxLinearGLR(), 0, true);
        characterizers.add(rlm128);
        DZMfeatures rlm256 = new DZMfeatures();
        rlm256.Parameters(256, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new MinMaxLinearGLR(), 0, true);
        characterizers.add(rlm256);
        DZMfeatures rlmhist8 = new DZMfeatures();
        rlmhist8.Parameters(8, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new HistogramGLR(), 0, true);
        characterizers.add(rlmhist8);
        DZMfeatures rlmhist16 = new DZMfeatures();
        rlmhist16.Parameters(16, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new HistogramGLR(), 0, true);
        characterizers.add(rlmhist16);
        DZMfeatures rlmhist32 = new DZMfeatures();
        rlmhist32.Parameters(32, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new HistogramGLR(), 0, true);
        characterizers.add(rlmhist32);
        DZMfeatures rlmhist64 = new DZMfeatures();
        rlmhist64.Parameters(64, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new HistogramGLR(), 0, true);
        characterizers.add(rlmhist64);
        DZMfeatures rlmhist128 = new DZMfeatures();
        rlmhist128.Parameters(128, 1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new HistogramGLR(), 0, true);
        characterizers.add(rlmhist128);
    }

    /**
     * Adds two MultiDZM computers with the same structuring element and flags as AddDZM, one for
     * each reducer.
     */
    private void AddMultiDZM(List<ComputableFeatures> characterizers) {
        MultiDZM mmlin = new MultiDZM();
        mmlin.Parameters(1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new MinMaxLinearGLR(), 0, true);
        characterizers.add(mmlin);
        MultiDZM hist = new MultiDZM();
        hist.Parameters(1, new StructuringElement3D(3, StructuringElement3D.MONTANARI), false, false, new HistogramGLR(), 0, true);
        characterizers.add(hist);
    }

    /**
     * Adds four LBP computers, crossing the structuring-element first argument 1 and 2 with the
     * UNIFORM and UNIFORM2 modes. Each uses LBP shape with 8.
     */
    private void AddLBP(List<ComputableFeatures> characterizers) {

        LocalBinaryPattern lbp1 = new LocalBinaryPattern();
        lbp1.Parameters(new StructuringElement3D(1, StructuringElement3D.LBP, 8), LocalBinaryPattern.UNIFORM, 0);
        characterizers.add(lbp1);
        LocalBinaryPattern lbp2 = new LocalBinaryPattern();
        lbp2.Parameters(new StructuringElement3D(2, StructuringElement3D.LBP, 8), LocalBinaryPattern.UNIFORM, 0);
        characterizers.add(lbp2);
        LocalBinaryPattern lbp21 = new LocalBinaryPattern();
        lbp21.Parameters(new StructuringElement3D(1, StructuringElement3D.LBP, 8), LocalBinaryPattern.UNIFORM2, 0);
        characterizers.add(lbp21);
        LocalBinaryPattern lbp22 = new LocalBinaryPattern();
        lbp22.Parameters(new StructuringElement3D(2, StructuringElement3D.LBP, 8), LocalBinaryPattern.UNIFORM2, 0);
        characterizers.add(lbp22);
    }

    /**
     * Adds four MultiLBP computers, crossing the leading arguments 1, 3, 1 and 1, 5, 2 with the
     * UNIFORM and UNIFORM2 modes. All four share one three-element weights array of ones.
     */
    private void AddMultiLBP(List<ComputableFeatures> characterizers) {
        double[] weights = new double[]{1.0, 1.0, 1.0};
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
     * Adds a single pattern spectrum computer with arguments 1, 5, 1, 0 and -1.
     */
    private void AddPatternSpectrum(List<ComputableFeatures> characterizers) {
        PatternSpectrum ps1 = new PatternSpectrum();
        ps1.Parameters(1, 5, 1, 0, -1);
        characterizers.add(ps1);
    }

    /**
     * Returns true as soon as one requested map string occurs anywhere in the folder name, and
     * false after checking them all. With an empty maps list no folder is ever selected, and the
     * Characterize methods then hand over empty lists.
     */
    private boolean ToProcess(String name, List<String> maps) {
        Iterator<String> itermaps = maps.iterator();
        while (itermaps.hasNext()) {
            if (name.contains(itermaps.next())) {
                return true;
            }
        }
        itermaps = null;
        return false;
    }

    /**
     * Integer.valueOf throws NumberFormatException for text that is not a whole number, such as
     * "12a". Otherwise "7" becomes 7 and is padded to "007".
     */
    private String NewNum(String number) {
        return NewNum(Integer.valueOf(number));
    }

    // Zero-pads the number to three digits
    private String NewNum(int number) {
        // 42 is at least 10, so it falls to the next branch and becomes "042". Values of 100 and
        // above are returned unchanged, so 1234 stays "1234".
        if (number < 10) {
            return "00" + number;
        } else if (number < 100) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

}
