/*
 * Estimates a transform between cropped regions of two grayscale ImageJ images by pooling many
 * registration trials, then applies it to the whole source image. Align copies the crop rectangles
 * and calls alignImages. alignImages builds the image and mask objects on threads and then repeats
 * a stochastic registration action. It turns each pair of point lists the action returns into a
 * matrix, screens it with isValid and averages the survivors with the trimmed mean of
 * ComputeFinalMatrix. Accepted results feed a short history of translation terms that isValid's
 * strictest level checks new matrices against. The history and the matrices kept from failed calls
 * persist between calls until Kill or ClearHistory, and matrices and statistics go to the optional
 * csv table.
 */
package registration.turboreg;

import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

import ij.IJ;
import ij.ImagePlus;

import java.util.ArrayList;
import java.util.Arrays;

import utils.errors.MissionFailureError;

public class TurboRegStochastic {
    private ImagePlus transformedImage = null;
    
    /**
     * Transformation codes passed through as alignmentMode to the image, transform and action
     * objects; isValid tells matrices apart only by column count (3 or 4), not by these codes.
     */
    public static final int   AFFINE = 0x06;
    public static final int BILINEAR = 0x08;

    public static final int RIGID_BODY       = 0x03;
    public static final int SCALED_ROTATION  = 0x04;
    public static final int TRANSLATION      = 0x02;

// Average, Standard Deviation, etc
    private final ArrayFeatures AF = new ArrayFeatures();
    /**
     * Thread count handed to every TurboRegImage, TurboRegTransform and stochastic action created
     * here.
     */
    private final int nbCPU;
// Number of max missions out of 5 iterations (including the primary run)
    private final int nSafety = 5;
// Save CSV File
    public FichierTabule csv  = null;
// History (momentums of successes)
    private final int maxHistory = 5;
    /**
     * Newest entry first at index 0, each holding the two column-0 terms (rows 0 and 1) of an
     * accepted matrix; alignImages drops index 4 before inserting, so the size stays within 1..5,
     * which Coefficients relies on.
     */
    public ArrayList<double[]>  history = new ArrayList(maxHistory + 1);
    /**
     * Weighted statistics of history filled by HistoryStats; the means feed isValid level 2 and
     * all four are written in the Momentums row of Record.
     */
    private double meanHistory1=0,meanHistory2=0;
    private double  stdHistory1=0, stdHistory2=0;
    /**
     * A column-0 term must differ from its weighted history mean by more than this many units, and
     * pass the ratio test against ratioHistory, before isValid rejects it.
     */
    private final double gapAlertHistory = 19;
    private final double ratioHistory = 0.23;
// Statistics of the last final matrix computation
    private double[][]  rawAverages = null;
    /**
     * Filled only when ComputeFinalMatrix runs with dbg true, otherwise reset to null; Record
     * reads them, so it is only called after a dbg computation.
     */
    private double[][] fineAverages = null;
    private double[][]      rawSTD = null;
    private double[][]     fineSTD = null;
    /**
     * Sums of the per-entry standard deviations over all matrix entries; alignImages accepts a
     * fallback matrix only when fineSTDsum is below 1.
     */
    private double      rawSTDsum;
    private double     fineSTDsum;
    public static final int minIteration = 5;
    /**
     * Valid matrices from calls that ended in MissionFailureError; a later call's fallback pools
     * them with its own matrices once together they reach five.
     */
    public ArrayList<double[][]>    successes = new ArrayList(13);




    public TurboRegStochastic(int numberOfcpu) {
        nbCPU = numberOfcpu;
    }




    /**
     * Resets the state that carries over between alignments; unlike ClearHistory it also drops the
     * pooled successes and the last statistics.
     */
    public void Kill() {
        history.clear();
        fineSTD = rawSTD = fineAverages = rawAverages = null;
        successes.clear();
    }








    /**
     * The result is stored for getTransformedImage and stays null when either image is not
     * grayscale; exceptions from registration, including MissionFailureError, reach the caller.
     */
    public void Align(
            ImagePlus src,
            int transfoConstraint,
            ImagePlus trg,
            int iterations,
            boolean failSafe,
            int matrixSafety,
            int... cropCoordinates
            ) throws Exception {

        // The first four values are the source rectangle corners (x0, y0, x1, y1; x1 and y1
        // excluded) and the last four the target rectangle.
        if (cropCoordinates.length!=8) throw new IllegalArgumentException("8 crop coordinates required.");

        int[] srcR = new int[4];
        System.arraycopy(cropCoordinates,0,srcR,0,4);
        int[] trgR = new int[4];
        System.arraycopy(cropCoordinates,4,trgR,0,4);

        transformedImage =
            alignImages(
                src,
                srcR,
                trg,
                trgR,
                transfoConstraint,
                iterations,
                failSafe,
                matrixSafety);
    }








    /**
     * Uses slice 1 of each image as intensity data and an optional slice 2 as mask. Every round of
     * the loop adds to one pool of valid matrices, so the iteration target can be met over several
     * rounds; after nSafety short rounds it falls back to pooled or rejected matrices.
     */
    private ImagePlus alignImages(
            ImagePlus sourceImp,
            int[] srcR,
            ImagePlus targetImp,
            int[] trgR,
            int alignmentMode,
            int iterations,
            boolean failSafe,
            int matrixSafety) throws Exception {

        // Accepts 16-bit or 32-bit grayscale, or 8-bit only when the stack is neither RGB nor HSB;
        // otherwise it reports through IJ.error and returns null without touching the history.
        if (sourceImp.getType()!=sourceImp.GRAY16 &&
                sourceImp.getType()!=sourceImp.GRAY32 &&
                (sourceImp.getType()!=sourceImp.GRAY8 ||
                    (sourceImp.getStack().isRGB() || sourceImp.getStack().isHSB()))) {
                IJ.error(sourceImp.getTitle()+" should be grayscale (8, 16, or 32 bit)");
                return null;
        }

        if (targetImp.getType()!=targetImp.GRAY16 &&
                targetImp.getType()!=targetImp.GRAY32 &&
                (targetImp.getType()!=targetImp.GRAY8 ||
                    (targetImp.getStack().isRGB() || targetImp.getStack().isHSB()))) {
                IJ.error(targetImp.getTitle()+" should be grayscale (8, 16, or 32 bit)");
                return null;
        }

        // ROI width and height are end minus start, so x1 and y1 are exclusive: corners
        // (10,20,110,70) give a 100 by 50 crop.
        sourceImp.setRoi(srcR[0],srcR[1],srcR[2]-srcR[0],srcR[3]-srcR[1]);
        targetImp.setRoi(trgR[0],trgR[1],trgR[2]-trgR[0],trgR[3]-trgR[1]);

        // crop() copies from the current slice, so slice 1 must be selected to crop the intensity
        // data.
        sourceImp.setSlice(1);
        targetImp.setSlice(1);

        ImagePlus sourceCropImp = new ImagePlus(
            "source",
            sourceImp.getProcessor().crop());

        ImagePlus targetCropImp = new ImagePlus(
            "target",
            targetImp.getProcessor().crop());

        // The boolean differs between source and target (false, true); both objects do their work
        // on their own threads, started below.
        TurboRegImage sourceImg = new TurboRegImage(
            sourceCropImp,
            alignmentMode,
            false,
            nbCPU);

        TurboRegImage targetImg = new TurboRegImage(
            targetCropImp,
            alignmentMode,
            true,
            nbCPU);

        // Images and masks must share this depth, so it is computed once from the two crop sizes.
        int pyramidDepth = getPyramidDepth(
            sourceCropImp.getWidth(),
            sourceCropImp.getHeight(),
            targetCropImp.getWidth(),
            targetCropImp.getHeight());

        sourceImg.setPyramidDepth(pyramidDepth);
        targetImg.setPyramidDepth(pyramidDepth);

        sourceImg.getThread().start();
        targetImg.getThread().start();

        // A second slice, when present, supplies the mask; with a single slice the mask crop
        // repeats slice 1 and is cleared right after.
        if (2 <= sourceImp.getStackSize())
            sourceImp.setSlice(2);
        if (2 <= targetImp.getStackSize())
            targetImp.setSlice(2);

        ImagePlus sourceCropMskImp = new ImagePlus(
            "source mask",
            sourceImp.getProcessor().crop());

        ImagePlus targetCropMskImp = new ImagePlus(
            "target mask",
            targetImp.getProcessor().crop());

        TurboRegMask sourceMsk = new TurboRegMask(sourceCropMskImp);
        TurboRegMask targetMsk = new TurboRegMask(targetCropMskImp);
        sourceImp.setSlice(1);
        targetImp.setSlice(1);
        if (sourceImp.getStackSize() < 2)
            sourceMsk.clearMask();
            if (targetImp.getStackSize() < 2)
                targetMsk.clearMask();

        sourceMsk.setPyramidDepth(pyramidDepth);
        targetMsk.setPyramidDepth(pyramidDepth);
    
                    sourceMsk.getThread().start();
                    targetMsk.getThread().start();

                    // All four threads must finish before the registration rounds read the images
                    // and masks; an interruption is rethrown with its message.
                    try {
                    sourceMsk.getThread().join();
                    targetMsk.getThread().join();
                    sourceImg.getThread().join();
                    targetImg.getThread().join();
                    } catch (InterruptedException e) {
                        throw new InterruptedException("Unexpected interruption exception "+e.getMessage());
                    }

    // failCount counts rounds that ended short of iterations valid matrices; matrices persists
    // across rounds, while badmatrices and matfailures keep every rejected matrix with its isValid
    // code at matching indices.
    int failCount = 0;
    ImagePlus transformedImp = null;
    boolean exitloop = false;
// Existing matrices on srcR and trgR
    ArrayList<double[][]>     matrices = new ArrayList(iterations+1);
// Failing Matrices
    ArrayList<double[][]>  badmatrices = new ArrayList(iterations*nSafety+1);
    ArrayList<Integer>    matfailures = new ArrayList(iterations*nSafety+1);
    do {
                        // A fresh stochastic action each round reuses the same image and mask
                        // objects, which are only killed after the loop.
                        turboRegFinalActionStochastic finalAction =
                            new turboRegFinalActionStochastic(
                                sourceImg,
                                sourceMsk,
                                targetImg,
                                targetMsk,
                                alignmentMode,
                                iterations,
                                failSafe,
                                nbCPU);

                // ROIs are set again for the round and removed below, so the full-size source can
                // be wrapped for the final transform.
                sourceImp.setRoi(srcR[0],srcR[1],srcR[2]-srcR[0],srcR[3]-srcR[1]);
                targetImp.setRoi(trgR[0],trgR[1],trgR[2]-trgR[0],trgR[3]-trgR[1]);

            finalAction.sourceCrop = srcR;
            finalAction.targetCrop = trgR;


            finalAction.getThread().start();
            try {
                finalAction.getThread().join();
            } catch (InterruptedException e) {
                throw new InterruptedException("Unexpected interruption exception "+e.getMessage());
            }

                    sourceImp.killRoi();
                    targetImp.killRoi();

                    sourceImp.setSlice(1);
                    // Full, uncropped source with transformation -1 and its own mask; tt below has
                    // no target and serves only to turn point lists into matrices and to resample
                    // the source.
                    TurboRegImage img = new TurboRegImage(
                        sourceImp,
                        -1,
                        false,
                        nbCPU);
                    img.getThread().start();
                    if (2 <= sourceImp.getStackSize())
                        sourceImp.setSlice(2);
                    TurboRegMask msk = new TurboRegMask(sourceImp);
                    sourceImp.setSlice(1);
                    if (sourceImp.getStackSize() < 2)
                        msk.clearMask();

                    try {
                        img.getThread().join();
                    } catch (InterruptedException e) {
                        throw new InterruptedException("Unexpected interruption exception "+e.getMessage());
                    }

        TurboRegTransform tt =
            new TurboRegTransform(
                img,
                msk,
                null,
                null,
                alignmentMode,
                false,
                nbCPU);

    // The two lists are parallel: entry i of each yields one candidate matrix, kept when isValid
    // returns a positive code and otherwise stored with that negative code.
    double[][][]   srclist = finalAction.sourcelist;
    double[][][]   tarlist = finalAction.targetlist;
    for (int i=0;i<srclist.length;i++){
                double[][] matrix = tt.getTransformationMatrix(
                    tarlist[i],
                    srclist[i]);
                int expertise =  isValid(matrix,matrixSafety);
                if (0 < expertise)
                    matrices.add(matrix);
                else {
                    badmatrices.add(matrix);
                    matfailures.add(expertise);
                }
    }

            // Pooled matrices from all rounds count toward the target: for example 7 valid of 10
            // in round one plus 4 in round two reach 11 and finish.
            if (iterations <= matrices.size()) {
                    double[][] tarcor = ComputeFinalMatrix(matrices,false);
                    if (null != csv)
                        RecordMatrix(null,tarcor);

                // Keeps at most maxHistory entries: at size 5 the oldest (index 4) goes before the
                // new one is inserted at index 0.
                if (maxHistory == history.size())
                    history.remove(maxHistory-1);
                history.add(0,
                    new double[]{
                        tarcor[0][0],
                        tarcor[1][0]});

                    try {
                        // Resamples the whole source at its own width and height; the catch
                        // rethrows, so a failure here ends the call.
                        transformedImp = tt.doFinalTransform(
                            sourceImp.getWidth(),
                            sourceImp.getHeight(),
                            tarcor);
                        exitloop = true;
                    } catch (Exception e) {
                        throw e;
                    }
            }
            else if (null != csv)
                System.out.println("Cannot compute the transformation matrix: Iteration " + failCount + " => "+matrices.size()+"/"+iterations);
            // After nSafety (five) short rounds the loop stops retrying and builds one matrix from
            // whatever it has.
            if (!exitloop) {
                if (nSafety <= ++failCount) {
                String mission;
                double[][] tarcor;
                    // Prefers valid matrices, adding those left by earlier failed calls, once at
                    // least five exist; otherwise it averages the rejected ones. Both paths use
                    // dbg, so the statistics and fineSTDsum are fresh.
                    if (5 <= matrices.size() + successes.size()) {
                        ArrayList<double[][]> list = new ArrayList();
                        list.addAll(matrices);
                        list.addAll((ArrayList)successes);
                        tarcor = ComputeFinalMatrix(list,true);
                        mission = "From Successes - ";
                    } else {
                        tarcor = ComputeFinalMatrix(badmatrices,true);
                        mission = "From Failures - ";
                    }
                    if (null != csv)
                        Record(matrices,badmatrices, matfailures, tarcor, mission);
                // The fallback matrix is checked only against the fixed level 1 ranges, not the
                // history, and is accepted only when the summed trimmed standard deviation is
                // below 1.
                matrixSafety = 1;
                int expertise =  isValid(tarcor,matrixSafety);
                if (0 >= expertise || !(fineSTDsum < 1)){
                    // Before throwing, this call's valid matrices are kept in successes so a later
                    // call can pool them, and the objects of this call are released.
                    successes.addAll((ArrayList)matrices.clone());
                    img.Kill();
                    sourceImg.Kill();
                    targetImg.Kill();
                    tt.Kill();

                    throw new MissionFailureError("Error: Cannot find enough valid transformation matrices: "+matrices.size()+"/"+iterations+", after "+iterations*failCount+" attempts.");
                } else
                    System.out.println("Transformation matrix computation ok despite failures.");

                if (maxHistory == history.size())
                    history.remove(maxHistory-1);
                history.add(0,
                    new double[]{
                        tarcor[0][0],
                        tarcor[1][0]});
                        try {
                            transformedImp = tt.doFinalTransform(
                                sourceImp.getWidth(),
                                sourceImp.getHeight(),
                                tarcor);
                            exitloop = true;
                        } catch (Exception e) {
                            throw e;
                        }
                }
            }

            // img and tt are rebuilt each round, so they are released here on both exit and retry.
            img.Kill();
            tt.Kill();
} while (!exitloop);

                    sourceImg.Kill();
                    targetImg.Kill();

        return transformedImp;
    }








    /**
     * Returns a positive value when the matrix passes and a negative code naming the first failing
     * test: -2x for history checks, -1x for the fixed ranges. Level 0 accepts anything; level 2
     * runs the history checks and then falls through into the level 1 ranges.
     */
    private int isValid(double[][] matrix, int matrixSafety) throws Exception {
        switch (matrixSafety) {
            case 0:
                break;
            case 2:
               // With no accepted result yet, level 2 behaves like level 1.
               if (!history.isEmpty()) {
                HistoryStats();
                // Example: with a history mean of 100 and matrix[0][0] of 125, the gap of 25
                // exceeds 19 and the ratio 0.8 exceeds 0.23, so -21 is returned; 115 differs by
                // only 15 and passes.
                if (gapAlertHistory < Math.abs(meanHistory1 - matrix[0][0]) && (
                        ratioHistory < Math.abs(meanHistory1/matrix[0][0]) ||
                        ratioHistory < Math.abs(matrix[0][0]/meanHistory1)
                        ))
                    return -21;
                if ( gapAlertHistory < Math.abs(meanHistory2 - matrix[1][0]) && (
                        ratioHistory < Math.abs(meanHistory2/matrix[1][0]) ||
                        ratioHistory < Math.abs(matrix[1][0]/meanHistory2)
                        ))
                    return -22;
               }
            case 1:
                // Column-0 entries must lie within ±300, the entries at [0][1] and [1][2] near 1
                // and the others near 0; for example matrix[0][1] = 1.08 falls outside 0.94..1.06
                // and returns -12.
                switch(matrix[0].length) {
                    case 3:
                        if (matrix[0][0] < -300. || 300.<matrix[0][0]) return -11;
                        if (matrix[0][1] < .94 || 1.06<matrix[0][1]) return -12;
                        if (matrix[0][2] < -.1 || .1<matrix[0][2]) return -13;
                        if (matrix[1][0] < -300. || 300.<matrix[1][0]) return -14;
                        if (matrix[1][1] < -.05 || .05<matrix[1][1]) return -15;
                        if (matrix[1][2] < .89 || 1.11<matrix[1][2]) return -16;
                        break;
                    // Four columns get tighter ranges, plus a fourth entry limited to ±0.000015 in
                    // row 0 and ±0.00001 in row 1.
                    case 4:
                        if (matrix[0][0] < -300. || 300.<matrix[0][0]) return -11;
                        if (matrix[0][1] < .97 || 1.03<matrix[0][1]) return -12;
                        if (matrix[0][2] < -.05 || .05<matrix[0][2]) return -13;
                        if (matrix[0][3] < -.000015 || .000015<matrix[0][3]) return -14;
                        if (matrix[1][0] < -300. || 300.<matrix[1][0]) return -15;
                        if (matrix[1][1] < -.02 || .02<matrix[1][1]) return -16;
                        if (matrix[1][2] < .96 || 1.04<matrix[1][2]) return -17;
                        if (matrix[1][3] < -.00001 || .00001<matrix[1][3]) return -18;
                        break;
                    default:
                        throw new Exception("Matrix not supported.");
                }
                return 1;
        default:
            throw new IllegalArgumentException("SafetyLevel value not supported: "+matrixSafety+". Expected: 0, 1, or 2.");
        }

        // Reached only from level 0, which accepts any matrix.
        return 1;
    }








    /**
     * Weights come from Coefficients, with the newest entry weighted most. Example with x values
     * 10 (newest) and 20: mean 0.65*10+0.35*20 = 13.5, and std sqrt(0.65*3.5^2+0.35*6.5^2) ≈ 4.77.
     */
    private void HistoryStats() {
        double[] coefs = Coefficients(history.size());
        meanHistory1 = meanHistory2 = 0;
        for (int i=0;i<coefs.length;i++){
            double[] values = history.get(i);
            meanHistory1 += coefs[i] * values[0];
            meanHistory2 += coefs[i] * values[1];
        }
        stdHistory1 = stdHistory2 = 0;
        for (int i=0;i<coefs.length;i++){
            double[] values = history.get(i);
            stdHistory1 += coefs[i] * (meanHistory1-values[0]) * (meanHistory1-values[0]);
            stdHistory2 += coefs[i] * (meanHistory2-values[1]) * (meanHistory2-values[1]);
        }
        stdHistory1 = Math.sqrt(stdHistory1);
        stdHistory2 = Math.sqrt(stdHistory2);
    }








    /**
     * Row n-1 holds the weights for n history entries, index 0 for the newest, and each row sums
     * to 1; an empty history would index row -1.
     */
    private double[][] coefficients = new double[][]{
            {1.}, {.65,.35}, {.6,.3,.1},
            {.5,.25,.15,.1}, {.5,.25,.15,.05,.05}
        };

    private double[] Coefficients(int i) {
        return coefficients[i-1];
    }








//Sorting Average: Discarding too high/low values
    private double[][] ComputeFinalMatrix(ArrayList<double[][]> matrices, boolean dbg) {
        // Trimmed mean per entry: each entry's values across all matrices are sorted and only the
        // window first..last (last exclusive) is averaged. The list must be non-empty, and the
        // shape is taken from the first matrix.
        int widthx = matrices.get(0)[0].length;
        int lenx = matrices.get(0).length;
        double[][] result = new double[lenx][widthx];
        rawAverages = dbg           ? new double[lenx][widthx] : null;
            rawSTD = dbg            ? new double[lenx][widthx] : null;
       fineAverages = dbg ? new double[lenx][widthx] : null;
           fineSTD = dbg  ? new double[lenx][widthx] : null;

        double[] buffer = new double[matrices.size()];

        int first,last;
        // Window examples: 5 matrices give 1..4 (min and max dropped), 2 give 0..2 (all kept), 8
        // give 2..7, 12 give 3..10 and 20 give 6..15.
        if (matrices.size() <= 6) {
            first   = matrices.size() > 2 ? 1 : 0;
            last    = matrices.size() > 2 ? matrices.size() - 1 : matrices.size();
        } else if (matrices.size() <= 10) {
            first   = (matrices.size() >> 1) - 2;
            last    = (matrices.size() >> 1) + 3;
        } else if (matrices.size() <= 17) {
            first   = (matrices.size() >> 1) - 3;
            last    = (matrices.size() >> 1) + 4;
        } else {
            first   = (matrices.size() >> 1) - 4;
            last    = (matrices.size() >> 1) + 5;
        }
        // Sums restart at zero on each call and stay zero without dbg.
        fineSTDsum = rawSTDsum = 0;
        for (int y=0;y<lenx;y++)
            for (int x=0;x<widthx;x++) {
                for (int i=0;i<matrices.size();i++)
                    buffer[i] = matrices.get(i)[y][x];
                Arrays.sort(buffer);
                result[y][x] = AF.Average(buffer,first,last);
                // Population standard deviations (divided by the count) for the full set and for
                // the trimmed window; their sums over all entries give rawSTDsum and fineSTDsum.
                if (dbg){
                    rawAverages[y][x] = AF.Average(buffer);
                    rawSTD[y][x] = 0;
                    for (int i=0;i<matrices.size();i++)
                        rawSTD[y][x] += (rawAverages[y][x]-buffer[i])*(rawAverages[y][x]-buffer[i]);
                    rawSTD[y][x] /= matrices.size();
                    rawSTD[y][x] = Math.sqrt(rawSTD[y][x]);
                    rawSTDsum += rawSTD[y][x];
                    fineAverages[y][x] = AF.Average(buffer,first,last);
                    fineSTD[y][x] = 0;
                    for (int i=first;i<last;i++)
                        fineSTD[y][x] += (fineAverages[y][x]-buffer[i])*(fineAverages[y][x]-buffer[i]);
                    fineSTD[y][x] /= last-first;
                    fineSTD[y][x] = Math.sqrt(fineSTD[y][x]);
                    fineSTDsum += fineSTD[y][x];
                }
            }

        return result;
    }








    /**
     * Writes into the first selected csv row: the label goes in column 0 (left as is when head is
     * null), then entries row by row from column 1, so a 2x3 matrix fills columns 1 to 6. The row
     * is then deselected so the next call writes to the next selected one; nothing is written when
     * no row is selected.
     */
    private void RecordMatrix(String head, double[][] matrix) {
        int row = csv.FirstSelected();
        if (0 > row)
            return;
        if (null != head)
            csv.setValue(row, 0, head);
        int j = 1;
        for (int y=0;y<matrix.length;y++) for (int x=0;x<matrix[y].length;x++)
            csv.setValue(row, (j++), matrix[y][x]);
        csv.setSelected(row, false);
    }








// Saving the successful and faulty matrices
    private void Record(ArrayList<double[][]> matrices, ArrayList<double[][]> badmatrices, ArrayList<Integer> matfailures, double[][] matrix, String head) {
        // Deselects the current first row without writing to it, so the records start on the
        // following selected row.
        csv.setSelected(csv.FirstSelected(), false);
        for (int i=0;i<badmatrices.size();i++)
            RecordMatrix("Failure "+matfailures.get(i),badmatrices.get(i));
        for (double[][] mat : matrices)
            RecordMatrix("Success",mat);
/*DEBUG*/
        RecordMatrix(head+"Raw Averages",rawAverages);
        RecordMatrix(head+"Raw STD",rawSTD);
        RecordMatrix(head+"Fine Averages",fineAverages);
        RecordMatrix(head+"Fine STD",fineSTD);
        // Each history row is padded with a 0 so the momentum record has the shape of a
        // three-column matrix.
        RecordMatrix(head+"Momentums",new double[][]{{meanHistory1,stdHistory1,0},{meanHistory2,stdHistory2,0}});
/*DEBUG*/
        RecordMatrix(head+"Final",matrix);
    }








// Computes the maximum pyramid depth according to the dimensions
// of the pictures to be aligned
  private int getPyramidDepth(int width1, int height1,
                              int width2, int height2) {
    // Halves all four sizes while each is at least 24. Example: two 100x80 crops go to 50x40, then
    // 25x20, and stop at depth 3 since 20 < 24.
    int pyramidDepth = 1;
    int minsize = 24;

    while (minsize <= width1 && minsize <= height1 &&
           minsize <= width2 && minsize <= height2) {
      width1  >>= 1;
      height1 >>= 1;
      width2  >>= 1;
      height2 >>= 1;
      pyramidDepth++;
    } // while
    return pyramidDepth;
  } // getPyramidDepth








    public ImagePlus getTransformedImage() {
        return transformedImage;
    }








    /**
     * Forgets only the accepted-result history, leaving successes for later fallbacks, so the next
     * level 2 check has nothing to compare with.
     */
    public void ClearHistory() {
        history.clear();
    }

}
