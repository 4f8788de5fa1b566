/*
 * Finds small objects in gray-level micrographs stored in box folders, measures each one, and
 * either builds a training table or scores the objects with classifiers. The file also holds
 * helpers for noise maps, ground-truth masks, evaluation and drawing. For each image, the batch
 * methods read the magnification from the box's Magnifications.txt, optionally run SEM
 * preprocessing (crop above the bottom band, inverted rank-filter mean, contrast, dynamic
 * expansion), then call DetectCharacterizeLabel. That method chains PreFilterDepthNew,
 * CandidateDetection, RebuildFromMarkers, SplitCandidates and CharacterizationLabeling over work
 * images kept in fields and sized by Allocations. Each kept component becomes one 30-column
 * FichierTabule row, and a mean probability of at least 0.5 means "Gold". Because contrast,
 * CartoucheSize, nbsplit and the work images are instance state, one instance processes one image
 * at a time.
 */
package softwares.ohsu.keck.golds;

import arrays.ArrayComparator;
import arrays.ArrayFeatures;
import arrays.ArrayNew;
import arrays.ArrayTools;

import characterization.shapes.shapeIndexes.BesicovitchSymmetry;
import characterization.shapes.shapeIndexes.InscribedDiskGap;
import characterization.shapes.shapeIndexes.TiTiEllipseRadius;

import dataMining.classifiers.GenericClassifier;
import dataMining.imbalanceDataSet.DataSetBalancer;
import dataMining.imbalanceDataSet.WeightedSampling;

import displays.Colors;
import displays.Display;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleConverter;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;

import mathematics.fitting.Gaussian2DFitter;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import measures.Measures2D;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.GeodesicDiameter;
import measures.histogram.Histogram;

import morphology.StructuringElement;
import morphology.adaptive.Aminima;
import morphology.filters.ASFilterCloseOpen;
import morphology.geodesic.OverBuild;
import morphology.rank.Rank;
import morphology.segmentation.watershed.Watershed;

import processing.filters.DynamicExpansionFV0;
import processing.filters.Invert;
import processing.thresholding.Binary;

import utils.LogFile;
import utils.pointers.IntPointer;

import weka.core.Instance;
import weka.core.Instances;

/**
 * Class for immuno gold labels detection and characterization.
 */
public class ImmunoGold 
{
    /**
     * Display objects
     */
    private Display display = null;

    /**
     * Closing filter
     */
    private final ASFilterCloseOpen asfco = new ASFilterCloseOpen();

    private final Aminima amin = new Aminima();

    /**
     * Binary operator
     */
    private final Binary binary = new Binary();

    /**
     * Dynamic expansion
     */
    private final DynamicExpansionFV0 dynexp = new DynamicExpansionFV0();
    
    /**
     * Inversion operator
     */
    private final Invert invert = new Invert();

    /**
     * Geodesic reconstruction
     */
    private final OverBuild ob = new OverBuild();

    /**
     * Labelling operator
     */
    private final UnionFindCcl ufccl = new UnionFindCcl();

    /**
     * WaterShed operator
     */
    private final Watershed ws = new Watershed();

    /**
     * Original image
     */
    private BufferedImage original = null;

    /**
     * Original image to process. Perhaps border processed.
     */
    private BufferedImage borderprocessed = null;

    /**
     * Map of local minima
     */
    private BufferedImage localmin = null;

    private BufferedImage resamin = null;
    /**
     * Map of local minima after ASF closing
     */
    private BufferedImage localminnew = null;

    /**
     * Marker image
     */
    private BufferedImage marker = null;

    /**
     * Result of PreFilterDepthNew method
     */
    private BufferedImage prefilterdepthnew = null;

    /**
     * Output of the closing filter in CandidateDetection. RebuildFromMarkers divides by it and
     * DetectCharacterizeLabel subtracts the rebuilt candidates from it, so it must be filled
     * before both.
     */
    private BufferedImage resasf = null;

    /**
     * Binary map of candidates (Gray levels: 255 for background and 0 for candidate)
     */
    private BufferedImage candidates = null;

    /**
     * Rebuilt candidates (ASFilterCloseOpen Gray levels: 255 for background and 0 for candidate)
     */
    private BufferedImage rebuiltcandidates = null;

    /**
     * Result of the detection
     */
    private BufferedImage detection = null;

    /**
     * Binary form of candidates made in DetectCharacterizeLabel; SplitCandidates labels it to
     * obtain the candidate labels and sizes.
     */
    private BufferedImage bincand = null;
    /**
     * Binary form of detection. SplitCandidates labels it as the rebuilt objects, and
     * DetectCharacterizeLabel labels it again for component separation and
     * CharacterizationLabeling.
     */
    private BufferedImage binrebcand = null;

    /**
     * Row-major per-pixel labels (width*height entries) written by SplitCandidates after its
     * second watershed and final relabelling; 0 is background.
     */
    public int[] finalcandidates = null;

    /**
     * Michelson contrast of the current SEM image, set during preprocessing and read by
     * DetectCharacterizeLabel to scale both height percentages; it stays -1 until an SEM image has
     * been preprocessed.
     */
    private double contrast = -1;

    /**
     * Binary map of detected golds
     */
    private BufferedImage[] golds = null;

    /**
     * Besikovitch symmetry
     */
    private final BesicovitchSymmetry besym = new BesicovitchSymmetry();

    /**
     * Structuring element
     */
    private final StructuringElement sem= new StructuringElement(3,StructuringElement.MONTANARI);

    /**
     * Gauss fitting
     */
    private final Gaussian2DFitter gaussfit = new Gaussian2DFitter();

    /**
     * Inscribed disk gap
     */
    private final InscribedDiskGap idg = new InscribedDiskGap();

    /**
     * Ellipse radius
     */
    private final TiTiEllipseRadius terad = new TiTiEllipseRadius();

    /**
     * Gives the length feature, scaled by magnification, in CharacterizationLabeling.
     */
    private final GeodesicDiameter geodiam = new GeodesicDiameter();
    /**
     * Balances the feature-and-class table before the classifiers are trained in
     * DetectCharacterizeClassify.
     */
    private final DataSetBalancer dsb = new WeightedSampling();

    /**
     * Margin around an object
     */
    private final int marge = 1;

    private final ArrayFeatures AF = new ArrayFeatures();
    private final ImageFeatures IF = new ImageFeatures();
    
    /**
     * ImmunoGold operator constructor
     */
    public ImmunoGold(Display display)
    {
        // Display object
        this.display = display;
    }

  /**
   * Noise detection
   * @param folderpath folder containing the image folders
   * @param imtype text the names of the images to analyze must contain
   * @param percentage percentage
   * @param nbCPU number of CPU
   * @throws Exception error
   */
    public void NoiseDetection(String folderpath, String imtype, int percentage, int nbCPU)throws Exception
    {
        // Number of TYPE_BYTE_GRAY images accumulated; half of it becomes the final threshold for
        // both count maps.
        int counter = 0;
        // Gray-level bounds: values at or below min count as black, values at or above max count
        // as white. With percentage 10, min = (int)(25.5+0.5) = 26 and max = (int)(229.5+0.5) =
        // 230.
        int max = (int)((255.0*(100-percentage))/100.0+0.5);
        int min = (int)((255.0*percentage)/100.0+0.5);
        // Only subfolders of folderpath are scanned, one level deep; plain files directly in
        // folderpath are ignored.
        File[] folders = new File(folderpath).listFiles();
        BufferedImage constantnoisewhite = null;
        BufferedImage constantnoiseblack = null;
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");
        for (int f=0; f<folders.length; f++)
        {
            if (folders[f].isDirectory())
            {
                File[] images = new File(folders[f].getAbsolutePath()).listFiles();

                for (int i=0; i<images.length; i++)
                {
                    if (images[i].isFile() && images[i].getName().contains(imtype))
                    {
                        try
                        {
                            BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
                            // The first image read fixes the size and type of both count maps. Any
                            // later image that differs throws, is logged, and is skipped.
                            if (constantnoisewhite == null)
                            {
                                constantnoisewhite = ImageNew.Same(image);
                                constantnoiseblack = ImageNew.Same(image);
                                ImageOperations.Fill(constantnoiseblack, 0);
                                ImageOperations.Fill(constantnoisewhite, 0);
                            }
                            else if (!ImageTools.areDimensionsAndTypeEqual(image, constantnoisewhite))
                                throw new Exception("Images have not identic dimensions and/or type.");

                            switch (image.getType())
                            {
                                case BufferedImage.TYPE_BYTE_GRAY:
                                    byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                                    byte[] bbblack = ((DataBufferByte)constantnoiseblack.getRaster().getDataBuffer()).getData();
                                    byte[] bbwhite = ((DataBufferByte)constantnoisewhite.getRaster().getDataBuffer()).getData();
                                    for (int x=0; x<bb.length; x++)
                                    {
                                        // Masking with 0xFF turns the signed Java byte into 0..255
                                        // before the comparison; each count map stores one byte
                                        // per pixel.
                                        if ((bb[x]&0xFF)<=min)
                                            bbblack[x]=(byte)((bbblack[x]&0xFF)+1);
                                        else if (max<=(bb[x]&0xFF))
                                            bbwhite[x]=(byte)((bbwhite[x]&0xFF)+1);                                            
                                    }
                                    bbwhite = null;                                        
                                    bbblack = null;
                                    bb= null;
                                    // Only images that reach this point are counted, so unreadable
                                    // or non-gray files do not raise the threshold.
                                    counter++;
                                    image = null;
                                    break;
                                default:
                                    throw new IllegalArgumentException("Image type not supported.");
                            }
                        }
                        catch(Exception ex)
                        {
                            // A failing image is logged and printed, and the loop moves on to the
                            // next file.
                            log.addNewException(ex);
                            ex.printStackTrace();
                        }
                        catch(Error er)
                        {
                            log.addNewError(er);
                            er.printStackTrace();
                        }
                    }
                }
            }
        }

        // Each per-pixel count is compared with counter>>1, half the number of images accumulated
        // (7 for 15 images), and the result is stored back into the same map.
        ImageComparator.Compare(constantnoiseblack, ">", counter>>1, constantnoiseblack, 0, constantnoiseblack);
        ImageComparator.Compare(constantnoisewhite, ">", counter>>1, constantnoisewhite, 0, constantnoisewhite);
        // Both maps are written to the working directory under fixed names.
        ImageIO.Write(constantnoiseblack, "NoiseBlack.png", ImageIO.PNG);
        ImageIO.Write(constantnoisewhite, "NoiseWhite.png", ImageIO.PNG);

        log.Stop();
        System.out.println(log.Resume());
    }

    /**
     * Builds one binary mask for each image in every subfolder of rootfolder and writes it under
     * outputfolder with the same subfolder and file name. A mask pixel is 1 when the first three
     * bands of that pixel are not all equal; pixels with equal bands stay 0.
     */
    public void GroundTruthExtraction(String rootfolder, String outputfolder)
    {
        // Counts images that threw while being read, converted or written; the total is printed at
        // the end instead of stopping the run.
        int nbsouci = 0;

        File fout = null;
        File[] files = new File(rootfolder).listFiles();
        for (int f=0; f<files.length; f++)
        {
            if (files[f].isDirectory())
            {
                fout = new File(outputfolder+"/"+files[f].getName());
                if (!fout.exists())
                    fout.mkdirs();

                BufferedImage image;
                WritableRaster imras;

                int height, width;

                File[] images = new File(files[f].getAbsolutePath()).listFiles();
                for (int i=0; i<images.length; i++)
                {
                    // Files are chosen by isImageExtension, so other files in the folder are
                    // skipped.
                    if (images[i].isFile() && isImageExtension(images[i].getName()))
                    {
                        try
                        {
                            image = ImageIO.Read(images[i].getAbsolutePath());
                            imras = image.getRaster();
                            height = image.getHeight();
                            width = image.getWidth();
                            // TYPE_BYTE_BINARY stores one bit per pixel and starts at 0, so only
                            // differing pixels need to be set.
                            BufferedImage groundtruth = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                            WritableRaster gtras = groundtruth.getRaster();

                            for (int y=0; y<height; y++)
                            for (int x=0; x<width; x++)
                            {
                                // Reading bands 1 and 2 needs at least three bands; a single-band
                                // image throws here and is counted in nbsouci.
                                if (imras.getSample(x, y, 0)!=imras.getSample(x, y, 1) ||
                                        imras.getSample(x, y, 0)!=imras.getSample(x, y, 2) ||
                                        imras.getSample(x, y, 1)!=imras.getSample(x, y, 2))
                                {
                                    gtras.setSample(x, y, 0, 1);
                                }
                            }

                            // The output keeps the input file name, even though the content is
                            // written as PNG.
                            ImageIO.Write(groundtruth, fout.getAbsolutePath()+"/"+images[i].getName(), ImageIO.PNG);
                            groundtruth = null;
                            image = null;
                            gtras = null;
                            imras = null;
                        }
                        catch (Exception E)
                        {
                            nbsouci++;
                            E.printStackTrace();
                        }
                    }
                }
                fout = null;
            }
        }

        System.out.println("Process over, with "+nbsouci+" problems.");
    }

    /**
     * Check if 'name' is a filename of an image
     * @param name file name
     * @return true if 'name' is an image file name else false
     */
    private boolean isImageExtension(String name)
    {
        // Takes the part from the first dot, so "a.b.tif" tests ".b.tif". The test is a
        // case-sensitive substring check, so ".PNG" is rejected while ".tiff" is accepted.
        int pointpos = name.indexOf('.');
        if (pointpos<0)
            return false;

        String sub = name.substring(pointpos);
        if (sub.contains("png"))
            return true;
        else
            return sub.contains("tif");
    }

    /**
     * Writes per-image and global confusion counts to output/Informations.txt and a per-image
     * table to output/Curves.txt. A row is predicted positive when Probability is at least 0.5 and
     * is actually positive when Class equals "Gold".
     */
    public void Evaluate(FichierTabule detections, String output)throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, output);
       
        // Clears earlier selections and exclusions so every query below starts from the whole
        // table.
        detections.ClearAll();
        
        DataOutputStream out = new DataOutputStream(new FileOutputStream(output+"/Informations.txt"));

        int colbox = detections.ColumnNumber("box");
        int colim = detections.ColumnNumber("image");
        int colmag = detections.ColumnNumber("magnification");
        int colclass = detections.ColumnNumber("Class");
        int colproba = detections.ColumnNumber("Probability");
        
       
        // Column 0 (magnification) and columns 5-6 (the two ratios) stay DOUBLE; the four counts
        // in columns 1-4 are INTEGER.
        int[] types = new int[7];
        Arrays.fill(types, FichierTabule.DOUBLE);
        types[4]=FichierTabule.INTEGER;
        types[3]=FichierTabule.INTEGER;
        types[2]=FichierTabule.INTEGER;
        types[1]=FichierTabule.INTEGER;
        String[] names = {"Magnifications", "TP", "TN", "FP", "FN", "Sensibility", "Specificity"};
        // Allocated with 113 rows; rows beyond the number of images actually processed are removed
        // before writing.
        FichierTabule curves = new FichierTabule(113, types, "curves");
        curves.setColumnsNames(names);
        
        int nbimages=0, FN=0, FP=0, TN=0, TP=0;
        List<String> images = ArrayTools.ListOfUniqueItems(detections.getColumnString(colim));
        Iterator<String> imit = images.iterator();
        while (imit.hasNext())
        {
            try
            {
                String imname = imit.next();

                // Each of the four queries restarts from the rows of the current image, then
                // narrows by class and by the 0.5 probability cut.
                detections.SelectWhere(colim,FichierTabule.Contains,imname);

                // y keeps the first row of this image so its box, name and magnification can still
                // be read after the selection is cleared.
                int y = detections.FirstSelected();
                out.write((detections.getValueString(y, colbox)+" / "+detections.getValueString(y, colim)+"\n").getBytes("ASCII"));
                out.write((detections.nbSelected()+" instances\n").getBytes("ASCII"));

                detections.SelectFromSelectionWhere(colclass,FichierTabule.Equal,"Gold");
                detections.SelectFromSelectionWhere(colproba,FichierTabule.SupOrEqual,0.5);
                int tp=detections.nbSelected();
                out.write((String.valueOf("TP: "+tp+"\n")).getBytes("ASCII"));
                detections.ClearSelectionRows();

                detections.SelectWhere(colim,FichierTabule.Contains,imname);
                detections.SelectFromSelectionWhere(colclass,FichierTabule.Equal,"Other");
                detections.SelectFromSelectionWhere(colproba,FichierTabule.Inferior,0.5);
                int tn=detections.nbSelected();
                out.write((String.valueOf("TN: "+tn+"\n")).getBytes("ASCII"));
                detections.ClearSelectionRows();

                detections.SelectWhere(colim,FichierTabule.Contains,imname);
                detections.SelectFromSelectionWhere(colclass,FichierTabule.Equal,"Gold");
                detections.SelectFromSelectionWhere(colproba,FichierTabule.Inferior,0.5);
                int fn=detections.nbSelected();
                out.write((String.valueOf("FN: "+fn+"\n")).getBytes("ASCII"));
                detections.ClearSelectionRows();

                detections.SelectWhere(colim,FichierTabule.Contains,imname);
                detections.SelectFromSelectionWhere(colclass,FichierTabule.Equal,"Other");
                detections.SelectFromSelectionWhere(colproba,FichierTabule.SupOrEqual,0.5);
                int fp=detections.nbSelected();
                out.write((String.valueOf("FP: "+fp+"\n")).getBytes("ASCII"));

                // Sensitivity = tp/(tp+fn): 8 gold rows found out of 10 gives 0.8. When both
                // counts are 0, double division yields NaN, and the same holds for specificity.
                out.write((String.valueOf("Sensibility: "+(tp/((double)(tp+fn)))+"\n")).getBytes("ASCII"));
                out.write((String.valueOf("Specificity: "+(tn/((double)(tn+fp)))+"\n\n\n")).getBytes("ASCII"));

                TP+=tp;
                TN+=tn;
                FP+=fp;
                FN+=fn;
                detections.ClearSelection();
                
                // One curve row per image, in processing order. nbimages advances only after the
                // whole block succeeds, so an image that throws leaves no row.
                curves.setValue(nbimages, 0, detections.getValueDouble(y, colmag));
                curves.setValue(nbimages, 1, tp);
                curves.setValue(nbimages, 2, tn);
                curves.setValue(nbimages, 3, fp);
                curves.setValue(nbimages, 4, fn);
                curves.setValue(nbimages, 5, tp/((double)(tp+fn)));
                curves.setValue(nbimages, 6, tn/((double)(tn+fp)));
                nbimages++;
                
            }
            catch (Exception E)
            {
                log.addNewException(E);
                E.printStackTrace();
            }
        }
        
        out.write((String.valueOf("Global:\n")).getBytes("ASCII"));
        out.write((String.valueOf("TP: "+TP+"\n")).getBytes("ASCII"));
        out.write((String.valueOf("TN: "+TN+"\n")).getBytes("ASCII"));
        out.write((String.valueOf("FN: "+FN+"\n")).getBytes("ASCII"));
        out.write((String.valueOf("FP: "+FP+"\n")).getBytes("ASCII"));
        out.write((String.valueOf("Sensibility: "+(TP/((double)(TP+FN)))+"\n")).getBytes("ASCII"));
        out.write((String.valueOf("Specificity: "+(TN/((double)(TN+FP))))).getBytes("ASCII"));

        out.close();
        
        // Marks the unused tail rows and removes them, then sorts the remaining rows by
        // magnification in column 0.
        for (int x=nbimages; x<curves.Height(); x++)
            curves.setSelected(x, true);
        curves.ExcludeSelected();
        curves = FichierTabuleTools.DeleteExcluded(curves);
        FichierTabuleTools.Sort(curves, 0);
        curves.Write(output+"/Curves.txt", false);
    }

    /**
     * Scores images one at a time, leaving each image out: every classifier is trained on the rows
     * of all other images and predicts the rows of the current image. The result adds one
     * probability column per classifier (named after its class), their mean as "Probability", and
     * "Prediction" = "Gold" when the mean is at least 0.5. When originalpath is given, boxes are
     * drawn on a colour copy of each image and saved under outputpath/box.
     */
    public FichierTabule Classification(String originalpath, List<GenericClassifier> classifiers, FichierTabule dataset, String outputpath, boolean drawall, int nbCPU)throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");

        int colbox = dataset.ColumnNumber("box");
        int colim = dataset.ColumnNumber("image");
        int colposx = dataset.ColumnNumber("posx");
        int colposy = dataset.ColumnNumber("posy");
        int colwidth = dataset.ColumnNumber("width");
        int colheight = dataset.ColumnNumber("height");

        BufferedImage imres = null;
        File output = null;

        // Adds one DOUBLE column per classifier, one DOUBLE for the mean, and a final STRING
        // column for the label.
        int[] addcolumns = new int[classifiers.size()+2];
        Arrays.fill(addcolumns, FichierTabule.DOUBLE);
        addcolumns[addcolumns.length-1]=FichierTabule.STRING;
        
        FichierTabule result = FichierTabuleTools.AddColumns(dataset, addcolumns);
        // pos is the first added column: a 30-column dataset with 3 classifiers gives width 35 and
        // pos 30.
        int i, pos=result.Width() - 2 - classifiers.size();
        for (i=0; i<classifiers.size(); i++)
            result.setColumnName(pos+i, classifiers.get(i).getClass().getSimpleName());
        result.setColumnName(pos+i++, "Probability");
        result.setColumnName(pos+i++, "Prediction");

        int row;
        // A negative posold means no classifier has yet reported its "Gold" index for this image.
        int c, posold=-113;
        double sum;
        List<String> images = ArrayTools.ListOfUniqueItems(dataset.getColumnString(colim));
        Iterator<String> imit = images.iterator();
        while (imit.hasNext())
        {
            String imname = imit.next();

            // Each image starts from a cleared table, so the previous image's selections and
            // exclusions do not carry over.
            dataset.ClearAll();

            dataset.SelectWhere(colim, FichierTabule.Equal, imname);
            // Identification and geometry columns are excluded so that only features and the class
            // reach the classifiers.
            dataset.setExcludedColumn(colbox, true);
            dataset.setExcludedColumn(colim, true);
            dataset.setExcludedColumn("number", true);
            dataset.setExcludedColumn("posx", true);
            dataset.setExcludedColumn("posy", true);
            dataset.setExcludedColumn("width", true);
            dataset.setExcludedColumn("height", true);
            dataset.setExcludedColumn("magnification", true);

            // The first selected row supplies the box and file name used to load and save this
            // image.
            row = dataset.NextSelected();
            
            if (originalpath!=null)
            {
                BufferedImage image = ImageIO.Read(originalpath+"/"+dataset.getValueString(row, colbox)+"/"+dataset.getValueString(row, colim));
                if (ImageTools.isColored(image))
                    imres = ImageNew.Clone(image);
                else
                    imres = ImageConverter.GrayToColor(image);

                output = new File(outputpath+"/"+dataset.getValueString(row, colbox)+"/");
                if (!output.exists())
                    output.mkdirs();
            }

            // Excluding the selected rows leaves the other images as the training set. Inverting
            // the row exclusion then leaves only this image's rows as the test set.
            dataset.ExcludeSelected();
            FichierTabule training = FichierTabuleTools.DeleteExcluded(dataset);
            dataset.InverseExclusionRows();
            FichierTabule testset = FichierTabuleTools.DeleteExcluded(dataset);
            
            int col = result.Width() - classifiers.size() - 2;
            GenericClassifier gc;
            double[][] probas;
            posold=-113;
            for (c=0; c<classifiers.size(); c++)
            {
                gc = classifiers.get(c);
                gc.Train(training);
                pos = gc.ClassIndexOf("Gold");
                // Every classifier must put "Gold" at the same class index, because probas[i][pos]
                // is read with a single pos.
                if (0<=posold && pos!=posold)
                    throw new Error("0 <= posold && pos != posold. Must not occured!");
                posold = pos;
                
                gc.Classify(testset);
                // The i-th probability row belongs to the i-th selected row of dataset, which is
                // the same row index in result. If rows remain after the loop, the counts disagree
                // and an Error is thrown.
                row=dataset.FirstSelected();
                probas = gc.Probabilities();
                for (i=0; i<probas.length; i++)
                {
                    result.setValue(row, col, probas[i][pos]);
                    row=dataset.NextSelected();
                }
                if (row!=-1)
                {
                    throw new Error("Souci: "+row+" "+dataset.nbSelected()+" "+testset.Height());
                }
                col++;
            }

            // Averages the per-classifier columns: 0.9, 0.4 and 0.3 give 1.6/3 = 0.533, labelled
            // Gold. Skipping the division when the sum is 0 leaves the same 0.
            for (row=dataset.FirstSelected(); row!=-1; row=dataset.NextSelected())
            {
                sum=0;
                col = result.Width() - classifiers.size() - 2;
                for (c=0; c<classifiers.size(); c++)
                    sum+=result.getValueDouble(row, col++);
                if (Double.compare(sum, 0.0)!=0)
                    sum/=classifiers.size();
                result.setValue(row, col++, sum);
                result.setValue(row, col++, (0.5<=sum)?"Gold":"Other");
                if (imres!=null)
                {
                    // Gold boxes are red; the other boxes are drawn in cyan only when drawall is
                    // set. Each rectangle spans posx..posx+width and posy..posy+height.
                    if (0.5<=sum)
                        ImageDrawer.Rectangle(imres,
                                dataset.getValueInt(row, colposx),
                                dataset.getValueInt(row, colposy),
                                dataset.getValueInt(row, colposx)+dataset.getValueInt(row, colwidth),
                                dataset.getValueInt(row, colposy)+dataset.getValueInt(row, colheight),
                                0, Colors.RED);
                    else if (drawall)
                    ImageDrawer.Rectangle(imres,
                                dataset.getValueInt(row, colposx),
                                dataset.getValueInt(row, colposy),
                                dataset.getValueInt(row, colposx)+dataset.getValueInt(row, colwidth),
                                dataset.getValueInt(row, colposy)+dataset.getValueInt(row, colheight),
                                0, Colors.CYAN);
                }
            }
            // A .tif image name is saved with a .png extension.
            if (imres!=null)
                ImageIO.Write(imres, output.getAbsolutePath()+"/"+imname.replace(".tif", ".png"), ImageIO.PNG);
            BufferedImage image = null;
            imres = null;
        }
       
        log.Stop();
        System.out.println(log.Resume());
        
        return result;
    }

    /**
     * Categorize all the images available in the database.
     * @param originalpath path of the folder dedicated to the original images
     * @param groundtruthpath path of the folder dedicated to the ground truth images
     * @param noise noise image, or null to use an empty one
     * @param ff filter of the image files to process
     * @param nbCPU number of CPU
     * @throws Exception error
     */
    public FichierTabule DetectCharacterizeLabel_BuildTrainingSet(String originalpath, String groundtruthpath, BufferedImage noise, FilenameFilter ff, int nbCPU)throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");

        File out = null;
        FichierTabule resfile = null;

        FichierTabule magnifications = null;
        IntPointer row = new IntPointer();
        // Without a noise image, each image gets a fresh blank binary image, so no candidate is
        // dropped for overlapping noise.
        boolean create = noise==null;
        File[] images;
        File[] boxes = new File(originalpath).listFiles();
        for (int box=0; box<boxes.length; box++)
        {
            if (!boxes[box].isDirectory())
                continue;
            
            try
            {
                // Get magnification data
                magnifications = new FichierTabule(boxes[box].getAbsolutePath()+"/Magnifications.txt", false);
                if (magnifications.Width()!=2)
                    throw new IllegalArgumentException("The file Magnification.txt has not 2 columns.");
                if (magnifications.ColumnType(0)!=FichierTabule.STRING || magnifications.ColumnType(1)!=FichierTabule.STRING)
                    throw new IllegalArgumentException("The file Magnification.txt does not contain only String columns.");
            }
            catch (Exception E)
            {
                System.err.println("No Magnification.txt file.");
                E.printStackTrace();
                System.exit(0);
            }

            // ff decides which files in the box folder are processed; the ground truth is read
            // from groundtruthpath/box under the same file name.
            images = new File(boxes[box].getAbsolutePath()).listFiles(ff);

            for (int i=0; i<images.length; i++)
            {
                try
                {
                    // nbsplit numbers the debug images written to the working directory, with a
                    // leading zero below 10: 7 gives "07_ImageToProcess.png".
                    nbsplit++;
                    BufferedImage im = ImageIO.Read(images[i].getAbsolutePath());
                    // Colour input is reduced to one gray band with CIE 709 weights before any
                    // gray-only step.
                    if (ImageTools.isColored(im))
                        im = ImageConverter.RGB_To_GrayLevel(im, ImageConverter.CIE709);

                    BufferedImage gt = ImageIO.Read(groundtruthpath+"/"+boxes[box].getName()+"/"+images[i].getName());

                    //Query to get the magnification of this original image
                    magnifications.SelectWhere(0, FichierTabule.Equal, images[i].getName());
                    // Exactly one magnification line must match the file name; otherwise this
                    // image is logged and skipped.
                    if (magnifications.nbSelected()!=1)
                        throw new Exception("magnifications.nbSelected() != 1");

                    //Get the magnification and the associated unit
                    String mag = magnifications.getValueString(magnifications.FirstSelected(), 1);
                    // The last two characters are the unit: "2.5nm" gives 2.5, and a value in "mm"
                    // is multiplied by 1000. The result scales pixel counts into lengths and areas
                    // later on.
                    String unity = mag.substring(mag.length()-2);
                    if (!(unity.contains("nm") || unity.contains("mm")))
                        throw new Exception("Unity unknown: '"+unity+"'");
                    String valmag = mag.substring(0, mag.length()-2);
                    double magnification = Double.valueOf(valmag)*(unity.contains("mm")?1000:1);
                    
                    // Sets CartoucheSize, the crop height used further down, so it must run before
                    // the crop.
                    if (SEMmode)
                        ProcessCutBorders(im);
                    
                    
                    if (SEMmode)
                    {
                        // Retrieve the contrast value
                        int radius = (int)((4)/magnification)+1;
                        StructuringElement se = new StructuringElement(radius, StructuringElement.DISK);

                        // Three rank filters with the same disk; their per-pixel mean is inverted,
                        // so values 100, 120 and 140 give 255-120 = 135.
                        BufferedImage resrank25 = rank.Filter(im, se, 75, nbCPU);
                        BufferedImage resrank50 = rank.Filter(im, se, Rank.MEDIAN, nbCPU);
                        BufferedImage resrank75 = rank.Filter(im, se, 25, nbCPU);                        
                        
                        switch (im.getType())
                        {
                             case BufferedImage.TYPE_BYTE_GRAY:
                                 byte[] bbres25 = ((DataBufferByte)resrank25.getRaster().getDataBuffer()).getData();
                                 byte[] bbres50 = ((DataBufferByte)resrank50.getRaster().getDataBuffer()).getData();
                                 byte[] bbres75 = ((DataBufferByte)resrank75.getRaster().getDataBuffer()).getData();
                                 byte[] bbim = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
                                 for (int x=0; x<bbim.length; x++)
                                     bbim[x]=(byte)(255-(double)(((bbres25[x]&0xFF)+(bbres50[x]&0xFF)+(bbres75[x]&0xFF)))/3);
                                 bbim=null;                                 
                                 bbres75=null;
                                 bbres50=null;
                                 bbres25=null;
                                 resrank75=null;
                                 resrank50=null;
                                 resrank25=null;
                                        
                                 // Keeps rows 0..CartoucheSize-1 of both the image and the ground
                                 // truth so the two stay aligned.
                                 im = ImageNew.SubImageWH(im, 0, 0, im.getWidth(), CartoucheSize);
                                 gt  = ImageNew.SubImageWH(gt, 0, 0, im.getWidth(), CartoucheSize);

                                 // Contrast
                                 contrast = IF.MichelsonFromRanks(im, -2);

                                 im = dynexp.Filter(im, nbCPU);
                                 System.gc();
                                 break;
                             default:
                                 throw new IllegalArgumentException("Image type not supported.");
                        }
                    }

                    ImageIO.Write(im, (nbsplit<10?"0":"")+nbsplit+"_ImageToProcess.png", ImageIO.PNG);
                    System.out.println("Contrast = "+contrast);
                   
                    //DetectCharacterize
                    row.value = 0;
                    FichierTabule resdet = DetectCharacterizeLabel(im, gt, create?new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_BYTE_BINARY):noise, magnification, row, boxes[box].getName(), images[i].getName(), log, nbCPU);

                    // The first table keeps its rows minus the unfilled ones (those with a null
                    // image); later tables contribute only rows 0..row.value-1.
                    if (resfile==null)
                    {
                        resdet.SelectNull("image");
                        resdet.ExcludeSelected();
                        resfile = FichierTabuleTools.DeleteExcludedRows(resdet);
                    }
                    else
                        resfile = FichierTabuleTools.Merge(resfile, 0, resfile.Height(), resdet, 0, row.value);
  
                    System.gc();
                }
                catch (Exception E)
                {
                    // A failing image is logged and skipped, and processing continues with the
                    // next image.
                    log.addNewException(E);
                    E.printStackTrace();

                    System.gc();
                }
            }
        }
        
        log.Stop();
        System.out.println(log.Resume());
        
        return resfile;
    }



    /**
     * Detect, label and characterize objects
     * @param image Original image
     * @param gt Ground truth image, or null
     * @param noise Noise image
     * @param magnification Current processed image magnification
     * @param row Current row
     * @param box Current box name
     * @param imname Current image name
     * @param log LogFile
     * @param nbCPU number of CPU
     * @return Characterization of connected components
     * @throws Exception Error
     */
    private FichierTabule DetectCharacterizeLabel(BufferedImage image, BufferedImage gt, BufferedImage noise,
            double magnification, IntPointer row, String box, String imname, LogFile log, int nbCPU)throws Exception
    {
        // gt may be null, but noise is required and must have the image's dimensions.
        if ((gt!=null && !ImageTools.areDimensionsEqual(image, gt)) || 
                !ImageTools.areDimensionsEqual(image, noise))
            throw new IllegalArgumentException("image, gt, noise have different dimensions.");

        // ASF radius
        int asfradius = (int)((14)/magnification)+1;
        // Eight-connectivity is used for every labelling here. asfradius follows the same rule as
        // the SEM radius: magnification 2.5 gives (int)5.6+1 = 6.
        boolean eightconnex = true;
        // Reallocates the shared work images only when the size or type changed. It compares
        // against the previous borderprocessed, so it must run before that field is reassigned.
        Allocations(image);
        
        original = image;
        borderprocessed = image;
        
        // Calculation of the topographical image.
        int percentageheight=43;
        // The compound assignment truncates back to int: with contrast 0.6, 43*0.6 = 25.8 becomes
        // 25. Outside SEM mode the value stays 43.
        percentageheight*=(SEMmode?contrast:1);
        System.out.println("PercentageHeight: "+percentageheight);
        // The prefilterdepthnew filled here is passed to CandidateDetection, which writes its own
        // output back into the same field. RebuildFromMarkers and both watersheds in
        // SplitCandidates read that later content.
        PreFilterDepthNew(borderprocessed, asfradius, 
                            percentageheight, eightconnex, 
                            prefilterdepthnew, nbCPU);
        
        // Detects the candidates and searches for other basins
        CandidateDetection(prefilterdepthnew, asfradius, 
                            percentageheight, candidates, nbCPU);

        // Rebuild the detected objects from markers
        binary.Filter(candidates, 1, bincand, nbCPU);
        // Scaled less strongly than the depth threshold: contrast 0.6 gives 27*(1-0.4/2) = 21.6,
        // truncated to 21.
        int perheightave = 27;
        perheightave*=(SEMmode?(1-(1-contrast)/2):1);
        RebuildFromMarkers(perheightave, rebuiltcandidates);
        // detection is built from resasf minus rebuiltcandidates, shifted by Add, then passed
        // through Compare against rebuiltcandidates before it is binarised into binrebcand.
        ImageArithmetic.Subtract(resasf, rebuiltcandidates, detection, 0, 0);
        ImageArithmetic.Add(detection, 1, detection, 255, 255);
        ImageComparator.Compare(rebuiltcandidates, "!=", 0, detection, 0, detection);

        // Labelling in order to build the set of connected components
        binary.Filter(detection, 1, binrebcand, nbCPU);
        // SplitCandidates labels ufccl with bincand, then binrebcand, then finalcandidates. The
        // binrebcand labelling that follows this call is what golds and CharacterizationLabeling
        // depend on, so this order must stay.
        SplitCandidates(image, magnification, eightconnex);

        // Labelling in order to build the set of connected components
        ufccl.Label(binrebcand, 0, eightconnex);

        // Connect components separation from the image of connected components
        golds = ufccl.SeparateAllComponents(detection, 1, 1);

        // Golds connected components characterization and labeling
        return CharacterizationLabeling(golds, magnification, noise, gt, row, box, imname, log);
    }

    private Histogram histogram = new Histogram();
    /**
     * Counter shared by both batch methods; it prefixes every debug image written during the
     * current image.
     */
    private int nbsplit=0;
    
    /**
     * Splitting the biggest candidates
     */
    private void SplitCandidates(BufferedImage image, double magnification, boolean eightconnex)throws IOException
    {
        // Sizes are taken from original, so original, image and the work images must all have the
        // same dimensions.
        int width = original.getWidth();
        int height = original.getHeight();

        // With eightconnex the element is a radius-1 DISK, otherwise a radius-1 SQUARE; both
        // watershed calls use it.
        StructuringElement se = new StructuringElement(1, eightconnex?StructuringElement.DISK:StructuringElement.SQUARE);
        BufferedImage im = ImageConverter.GrayToColor(image);
        
        int pos, x, y;

        /* INITIALIZATIONS */
        List<CoordinatesWeighted> listin = new LinkedList<CoordinatesWeighted>();
        List<CoordinatesWeighted> listout = new LinkedList<CoordinatesWeighted>();
        
        /* CANDIDATES */
        ufccl.Label(bincand, 0, eightconnex);
        // Candidate labels and sizes are copied because the same ufccl is labelled again below
        // with binrebcand.
        int[] labelcand = Arrays.copyOf(ufccl.Labels1D(), ufccl.Labels1D().length);
        int[] sizes = Arrays.copyOf(ufccl.Sizes(), ufccl.Sizes().length);
        
        // Display labels
        pos=0;
        // Debug view: candidate pixels are painted pure red and saved as NN_BinCandBefore.png.
        for (y=0; y<image.getHeight(); y++)
            for (x=0; x<image.getWidth(); x++, pos++)
                if (labelcand[pos]!=0)
                {
                    im.getRaster().setSample(x, y, 0, 255);
                    im.getRaster().setSample(x, y, 1, 0);
                    im.getRaster().setSample(x, y, 2, 0);
                }
        ImageIO.Write(im, (nbsplit<10?"0":"")+nbsplit+"_BinCandBefore.png", ImageIO.PNG);
        
        /* SEEDS */
        ufccl.Label(binrebcand, 0, eightconnex);
        // Used without a copy; ufccl is not labelled again until the last step of this method.
        int[] labelrebcand = ufccl.Labels1D();

        /* COMPUTATIONS */
        ArrayList<Integer>[] tosplit = new ArrayList[ufccl.ConnectedComponentsNumber()+1];
        ufccl.ComputeBoundingBoxes();
        int[] minx = ufccl.minx();
        int[] maxx = ufccl.maxx();
        int[] miny = ufccl.miny();
        int[] maxy = ufccl.maxy();
        
        im = ImageConverter.GrayToColor(image);
        // Debug view: one rectangle per rebuilt object, with the colour cycling over six colours
        // by label.
        for (int i=1; i<minx.length; i++)
        {
            float[] color = null;
            switch (i%6)
            {
                case 0: color = Colors.RED; break;
                case 1: color = Colors.GREEN; break;
                case 2: color = Colors.BLUE; break;
                case 3: color = Colors.YELLOW; break;
                case 4: color = Colors.CYAN; break;
                case 5: color = Colors.PURPLE; break;
                default: throw new Error("BUG: Must not occur.");
            }
            ImageDrawer.Rectangle(im, minx[i], miny[i], maxx[i], maxy[i], 0, color);
        }
        ImageIO.Write(im, (nbsplit<10?"0":"")+nbsplit+"_BinCandRebuilt.png", ImageIO.PNG);
        
        // Walks every pixel that lies in both a rebuilt object and a candidate, collecting each
        // rebuilt object's candidate labels without duplicates.
        for (int i=0; i<labelcand.length; i++)
        {
            if (labelrebcand[i]!=0)
            {
                int lc = labelcand[i];
                int lbc = labelrebcand[i];
                ArrayList<Integer> vector = tosplit[lbc];
                if (lc==0)
                    continue;

                if (tosplit[lbc]==null)
                {
                    tosplit[lbc]=new ArrayList<Integer>(5);
                    tosplit[lbc].add(lc);
                }
                else if (!ListTools.isInList(vector, lc))
                    vector.add(lc);
            }
        }

        // Remove the candidates smaller than half the biggest one of the same rebuilt object
        for (int i=0; i<tosplit.length; i++)
        {
            // Objects holding a single candidate need no split and are left unchanged.
            if (tosplit[i]==null || tosplit[i].size()==1)
                continue;

            ArrayList<Integer> vector = tosplit[i];
            int y1, max=sizes[tosplit[i].get(0)];
            for (x=1; x<vector.size(); x++)
            {
                y1 = sizes[tosplit[i].get(x)];
                if (y1==0)
                    System.err.println("Souci y=0");
                if (max<y1)
                    max=y1;
            }

            // Integer halving of the largest size: sizes 40, 15 and 25 give a cut of 20, so the
            // 15-pixel candidate is removed while 25 and 40 stay.
            max/=2;
            x=0;
            while (x<vector.size())
            {
                int v = tosplit[i].get(x);
                y1 = sizes[v];
                if (y1<max)
                {
                    sizes[v]=0;
                    // Clears every pixel of label v in labelcand; sizes[v] = 0 also keeps it out
                    // of the second seed list.
                    ArrayComparator.Compare(labelcand, "!=", v, labelcand, 0, labelcand);
                    vector.remove(x);
                }
                else
                    x++;
            }
        }
        
        // Display labels
        im = ImageConverter.GrayToColor(image);
        pos=0;
        for (y=0; y<image.getHeight(); y++)
            for (x=0; x<image.getWidth(); x++, pos++)
                if (labelcand[pos]!=0)
                {
                    im.getRaster().setSample(x, y, 0, 255);
                    im.getRaster().setSample(x, y, 1, 0);
                    im.getRaster().setSample(x, y, 2, 0);
                }
       
        ImageIO.Write(im, (nbsplit<10?"0":"")+nbsplit+"_BinCandAfter.png", ImageIO.PNG);
        
        
        
        /* INSERTS */
        for (y=0, pos=0; y<height; y++)
            for (x=0; x<width; x++, pos++)
                if (labelrebcand[pos]!=0 && tosplit[labelrebcand[pos]].size()!=1)
                    listin.add(new CoordinatesWeighted(x,y,0,pos,labelrebcand[pos]));

        
        // listin now holds every pixel of rebuilt objects with more than one candidate, labelled
        // by rebuilt label. When it is empty, the method returns before the watersheds and
        // finalcandidates is not written.
        if (listin.isEmpty())
        {
            tosplit = null;
            return;
        }
        
        // We make a first splitting
        System.out.println("listin = "+listin.size());
        // Only ws.Edges() from this first pass is used, as extra seeds for the second pass.
        ws.watershed(prefilterdepthnew, listin, se);
        BufferedImage borders = ws.Edges();
        // Cleared so the second seed set starts empty: surviving candidate pixels with their own
        // labels, then edge pixels.
        listin.clear();
        
        /* INSERTS */
        for (y=0, pos=0; y<height; y++)
            for (x=0; x<width; x++, pos++)
                if (labelcand[pos]!=0 && sizes[labelcand[pos]]!=0)
                    listin.add(new CoordinatesWeighted(x,y,0,pos,labelcand[pos]));


        
        // size is one above the largest remaining candidate label, so it cannot collide with any
        // of them. Edge pixels outside rebuilt objects are seeded with it.
        int size = AF.Maximum(labelcand)+1;
        for (y=0, pos=0; y<height; y++)
            for (x=0; x<width; x++, pos++)
                if (borders.getRaster().getSample(x, y, 0)!=0 && labelrebcand[pos]==0)
                    listin.add(new CoordinatesWeighted(x,y,0,pos,size));
        
        ws.watershed(prefilterdepthnew, listin, se);
        // Basin pixels carrying label size are set to 0, so that extra label never reaches
        // finalcandidates.
        ImageComparator.Compare(ws.Basins(), "!=", size, ws.Basins(), 0, ws.Basins());

        
        // Copies the basin labels into a new array, then zeroes every pixel outside rebuilt
        // objects, so labels exist only inside them.
        finalcandidates = Arrays.copyOf(((DataBufferInt)ws.Basins().getRaster().getDataBuffer()).getData(), ((DataBufferInt)ws.Basins().getRaster().getDataBuffer()).getData().length);
        ArrayComparator.Compare(labelrebcand, "!=", 0, finalcandidates, 0, finalcandidates);
        
        // check marks rebuilt pixels that the watershed left unlabelled.
        int[] check = ArrayNew.Same(finalcandidates);
        for (x=0; x<check.length; x++)
            if (finalcandidates[x]==0 && labelrebcand[x]!=0)
                check[x]=1;
            else
                check[x]=0;
        
        List<Coordinates> list = new ArrayList<Coordinates>(1013);
        for (y=0, pos=0; y<height; y++)
            for (x=0; x<width; x++, pos++)
                if (check[pos]!=0)
                    list.add(new Coordinates(x,y));
        
        // Give the unlabelled rebuilt pixels the label of a labelled neighbour
        while (!list.isEmpty())
        {
            // Each pass gives a pixel the label of its first labelled neighbour, checking the four
            // direct neighbours before the four diagonals. A pixel filled earlier in the same pass
            // can already feed a later one. A pass that fills nothing ends the loop, leaving the
            // remaining pixels unlabelled.
            int s = list.size();
            for (int i=0; i<list.size(); )
            {
                Coordinates c = list.get(i);
                pos = c.X+c.Y*width;
                if (c.X>0 && finalcandidates[pos-1]!=0)
                {
                    finalcandidates[pos]=finalcandidates[pos-1];
                    list.remove(i);
                }
                else if (c.X<width-1 && finalcandidates[pos+1]!=0)
                {
                    finalcandidates[pos]=finalcandidates[pos+1];
                    list.remove(i);
                }
                else if (c.Y>0 && finalcandidates[pos-width]!=0)
                {
                    finalcandidates[pos]=finalcandidates[pos-width];
                    list.remove(i);
                }
                else if (c.Y<height-1 && finalcandidates[pos+width]!=0)
                {
                    finalcandidates[pos]=finalcandidates[pos+width];
                    list.remove(i);
                }
                else if (c.Y>0 && c.X>0 && finalcandidates[pos-width-1]!=0)
                {
                    finalcandidates[pos]=finalcandidates[pos-width-1];
                    list.remove(i);
                }
                else if (c.Y>0 && c.X<width-1 && finalcandidates[pos-width+1]!=0)
                {
                    finalcandidates[pos]=finalcandidates[pos-width+1];
                    list.remove(i);
                }
                else if (c.Y<height-1 && c.X>0 && finalcandidates[pos+width-1]!=0)
                {
                    finalcandidates[pos]=finalcandidates[pos+width-1];
                    list.remove(i);
                }
                else if (c.Y<height-1 && c.X<width-1 && finalcandidates[pos+width+1]!=0)
                {
                    finalcandidates[pos]=finalcandidates[pos+width+1];
                    list.remove(i);
                }
                else
                    i++;
            }
            if (list.size()==s)
                break;
        }
        
        // Recomputes check after the filling; a non-zero total is only reported on stderr.
        for (x=0; x<check.length; x++)
            if (finalcandidates[x]==0 && labelrebcand[x]!=0)
                check[x]=1;
            else
                check[x]=0;
        if (0<(int)AF.Integral(check))
            System.err.println("Souci: 0 < (int)ArrayFeatures.Integral(check)");
        
        // Relabels finalcandidates so that disconnected pieces of one label become separate
        // components; the new labels replace the old values.
        ufccl.Label(finalcandidates, width, height, 0, eightconnex);
        System.arraycopy(ufccl.Labels1D(), 0, finalcandidates, 0, finalcandidates.length);
    }    
    
    
    /**
     * Analyze all labeled objects
     * @param candidates set of labeled objects
     * @param magnification magnification of the image
     * @param noise noise image
     * @param groundtruth ground truth image, or null
     * @param row current row
     * @param foldername current box name
     * @param imname current image name
     * @param log file in which all exception and error can be written
     * @throws Exception
     */
    private FichierTabule CharacterizationLabeling(BufferedImage[] candidates, double magnification, BufferedImage noise, BufferedImage groundtruth, IntPointer row, String foldername, String imname, LogFile log)throws Exception
    {
        // Area of one pixel as the square of the length scale: magnification 2.5 gives 6.25.
        double pixelsurface = magnification*magnification;
        int col, x, y;
        Coordinates coord = new Coordinates(0,0);
        int minx, miny;
        int min;
        int pos;
        // Grows whenever a component image has more pixels than its length, and is reused across
        // components.
        double[] buffer = new double[1013];
        int nb;
        byte[] bb;
        Measures2D measures;
        double[] array;
        boolean found;
        int[] labels;

        // Initialization of the set of all caracterized components
        int[] types = new int[30];
        Arrays.fill(types, FichierTabule.DOUBLE);
        types[4]=FichierTabule.INTEGER;
        types[20]=FichierTabule.STRING;
        types[21]=FichierTabule.STRING;
        types[22]=FichierTabule.INTEGER;
        types[23]=FichierTabule.INTEGER;
        types[24]=FichierTabule.INTEGER;
        types[25]=FichierTabule.INTEGER;
        types[26]=FichierTabule.INTEGER;
        types[29]=FichierTabule.STRING;
        
        String[] names = new String[types.length];
        names[0]="Surface";
        names[1]="RadiusAve";
        names[2]="RadiusMin";
        names[3]="RadiusMax";
        names[4]="Height";
        names[5]="PerHeight";
        names[6]="PerHeightAve";
        names[7]="PerHeightMed";
        names[8]="Average";
        names[9]="Variance";
        names[10]="Skewness";
        names[11]="Kurtosis";
        names[12]="Contrast";
        names[13]="Michelson";
        names[14]="Symmetry";
        names[15]="CircularityDisk";
        names[16]="CircularityRadius";
        names[17]="GaussSigma";
        names[18]="GaussError";
        names[19]="Length";
        names[20]="box";
        names[21]="image";
        names[22]="number";
        names[23]="posx";
        names[24]="posy";
        names[25]="width";
        names[26]="height";
        names[27]="magnification";
        names[28]="Probability";
        names[29]="Class";
        
        // One row is allocated per component. Skipped components leave unfilled rows at the end,
        // and row.value counts the filled ones.
        FichierTabule resfile = new FichierTabule(candidates.length, types, "GoldvsNonGoldProfiles");
        resfile.setColumnsNames(names);

        int[] isgold = null;
        if (groundtruth!=null)
        {
            // A label is gold when any of its pixels is non-zero in the ground truth. Labels come
            // from the latest ufccl labelling, so they must match the components in candidates.
            labels = ufccl.Labels1D();
            isgold = new int[ufccl.ConnectedComponentsNumber()+1];
            for (y=0, pos=0; y<groundtruth.getHeight(); y++)
                for (x=0; x<groundtruth.getWidth(); x++, pos++)
                    if (groundtruth.getRaster().getSample(x, y, 0)!=0)
                        isgold[labels[pos]]=1;
        }
        
        int[] sizes = ufccl.Sizes();
        int[] minix = ufccl.minx();
        int[] miniy = ufccl.miny();
        int[] maxix = ufccl.maxx();
        int[] maxiy = ufccl.maxy();
        for (int c=0; c<candidates.length; c++)
        {
            try
            {                
                BufferedImage im = candidates[c];
                // Component c has label c+1. The box corner is moved back one pixel, and local
                // pixel (x,y) is read at (minx+x, miny+y) in original and noise.
                minx = minix[c+1]-1;
                miny = miniy[c+1]-1;

                if (im==null)
                    throw new Error("BUG !!!!!");

                // Skip the candidates overlapping the noise map
                found=false;               
                // found stops the inner scan; a single component pixel over a non-zero noise pixel
                // is enough to skip the whole component.
                for (y=0; y<im.getHeight(); y++)
                {
                    for (x=0; !found && x<im.getWidth(); x++)
                    {
                        if (im.getRaster().getSample(x, y, 0)!=0 && noise.getRaster().getSample(minx+x, miny+y, 0)!=0)
                                found=true;
                    }
                }
                if (found)
                    continue;

                // Components of fewer than 4 pixels are skipped.
                if (sizes[c+1]<4)
                    continue;
                
                col=0;
                
                // Moments 
                IF.Moments(im, 0);
        
                // Contrast
                IF.Contrast(im, 0);
                
                // Michelson
                IF.Michelson(im, 0);

                // Measures2D
                measures = new Measures2D(binary.Filter(im, 1, 1));
                measures.Basics(true, false);
                measures.DistanceMapAndDiskMax(sem);
                measures.EuclidianRadii();
                besym.Compute(measures);
                idg.Compute(measures);
                terad.Compute(measures);

                // Areas are scaled by pixelsurface and lengths by magnification.
                resfile.setValue(row.value, col++, sizes[c+1]*pixelsurface); // Surface
                resfile.setValue(row.value, col++, measures.getAverageRadius()*magnification); // RadiusAve
                resfile.setValue(row.value, col++, (measures.getSmallestRadius())*magnification); // RadiusMin
                resfile.setValue(row.value, col++, measures.getLongestRadius()*magnification); // RadiusMax
                resfile.setValue(row.value, col++, IF.Maximum()); //Height

                //Percentage height
                min = FindMin(original, ufccl.Labels1D(), c+1, coord);
                // min is the lowest original value under label c+1, found by FindMin over the
                // whole image from the current ufccl labels. The column is IF.Maximum() as a
                // percentage of IF.Maximum()+min.
                resfile.setValue(row.value, col++, (IF.Maximum()/(min+IF.Maximum()))*100);

                if (buffer.length<im.getWidth()*im.getHeight())
                    buffer = new double[im.getWidth()*im.getHeight()];
                nb=0;
                double v, vo, p;
                double sum=0;
                // Per-pixel height percentage p = v/(v+vo)*100, where v is the component value and
                // vo the original value: v 20 and vo 60 give 25. Pixels with v = 0 are background
                // and are skipped.
                for (y=0; y<im.getHeight(); y++)
                {
                    for (x=0; x<im.getWidth(); x++)
                    {
                        v = im.getRaster().getSample(x, y, 0);
                        if (v==0)
                            continue;

                        vo = original.getRaster().getSample(minx+x, miny+y, 0);
                        p=(v/(v+vo))*100.0;
                        sum+=p;
                        buffer[nb++]=p;
                    }
                }
                // Only the first nb entries are sorted. buffer[nb>>1] is the middle entry, or the
                // upper middle for even counts: index 2 of 5, index 3 of 6.
                Arrays.sort(buffer, 0, nb);
                resfile.setValue(row.value, col++, sum/nb); // PerHeightAve
                resfile.setValue(row.value, col++, buffer[nb>>1]); // PerHeightMed
                resfile.setValue(row.value, col++, IF.Average());
                resfile.setValue(row.value, col++, IF.Variance());
                // A NaN skewness or kurtosis is stored as 0.
                resfile.setValue(row.value, col++, Double.isNaN(IF.Skewness())?0:IF.Skewness());
                resfile.setValue(row.value, col++, Double.isNaN(IF.Kurtosis())?0:IF.Kurtosis());
                resfile.setValue(row.value, col++, IF.Contrast());
                resfile.setValue(row.value, col++, IF.Michelson());
                resfile.setValue(row.value, col++, besym.LastValue());
                resfile.setValue(row.value, col++, idg.LastValue());
                resfile.setValue(row.value, col++, terad.LastValue());

                // Gaussian fitting
                min = (int)IF.Minimum(im, 0);
                bb = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
                array = new double[bb.length];
                for (x=0; x<bb.length; x++)
                {
                    if ((bb[x]&0xFF)!=0)
                        array[x]=bb[x]&0xFF;
                    else
                        array[x]=min;
                }


                // Calculation
                try
                {
                    gaussfit.Compute(array, im.getWidth(), im.getHeight());
                    resfile.setValue(row.value, col++, gaussfit.Sigma());
                    // The fit error is divided by the pixel count of the component image and then
                    // square-rooted.
                    resfile.setValue(row.value, col++, Math.sqrt(gaussfit.Error()/bb.length));  // Error
                }
                catch(Exception E)
                {
                    // A failed fit writes 0 to both columns so the remaining columns keep their
                    // positions.
                    resfile.setValue(row.value, col++, 0.0); // Sigma
                    resfile.setValue(row.value, col++, 0.0);  // Error
                    System.out.println("Oups GaussGit: "+E.getMessage()+"&"+E.getLocalizedMessage());
                    E.printStackTrace();
                }
                
                geodiam.Compute(im, sem, null, false);
                resfile.setValue(row.value, col++, geodiam.getLength()*magnification);
                
                resfile.setValue(row.value, col++, foldername);
                resfile.setValue(row.value, col++, imname);
                // number is the label c+1; width and height are box spans taken from the ufccl
                // bounds.
                resfile.setValue(row.value, col++, c+1);
                resfile.setValue(row.value, col++, minix[c+1]);
                resfile.setValue(row.value, col++, miniy[c+1]);
                resfile.setValue(row.value, col++, maxix[c+1]-minix[c+1]);
                resfile.setValue(row.value, col++, maxiy[c+1]-miniy[c+1]);
                resfile.setValue(row.value, col++, magnification);
 
                // Without ground truth, Probability is 0.5 and Class is "?"; otherwise 1.0 with
                // "Gold" or 0.0 with "Other".
                resfile.setValue(row.value, col++, isgold==null?0.5:((isgold[c+1]==1)?1.0:0.0));
                resfile.setValue(row.value, col++, isgold==null?"?":((isgold[c+1]==1)?"Gold":"Other"));

                measures = null;
                // Advances only after a complete row; the partial values of a component that
                // throws are overwritten by the next one.
                row.value++;
                im = null;
            }
            catch (Exception E)
            {
                log.addNewException(E);
                E.printStackTrace();
            }
        }

        return resfile;
    }

    /**
     * Rebuild the map image of detected objects using the map of label.
     * @param perheightave minimal percentage height for a pixel to be added to an object
     * @param result resulting image
     */
    private void RebuildFromMarkers(int perheightave, BufferedImage result)
    {
        int x, y, X, Y;
        WritableRaster wrim, wrori, wrasf, wres;

        // Reads candidates, original, prefilterdepthnew and resasf, all filled earlier in
        // DetectCharacterizeLabel.
        int width = result.getWidth();
        int height = result.getHeight();

        wrim = prefilterdepthnew.getRaster();
        wrori = original.getRaster();
        wrasf = resasf.getRaster();
        wres = result.getRaster();

        // Region growing from the candidates
        ImageComparator.Compare(candidates, "!=", 0, original, 255, result);
        List<Coordinates> list = ImageConverter.ImageToListOfPoints(candidates);
       
        Coordinates c;
        while (!list.isEmpty())
        {
            // Breadth-first growth from the candidate pixels over all eight neighbours, bounded by
            // the image edges.
            c = list.remove(0);
            // A zero original value is written as 1, so a grown pixel never holds 0.
            wres.setSample(c.X,c.Y,0,wrori.getSample(c.X, c.Y,0)==0?1:wrori.getSample(c.X, c.Y,0));
            for (y=-1; y<=1; y++)
            for (x=-1; x<=1; x++)
            {
                X = c.X+x;
                Y = c.Y+y;
                if (0<=X && X<width && 0<=Y && Y<height && wres.getSample(X,Y,0)==255)
                {
                    // A neighbour joins when its relative depth is at least perheightave:
                    // prefilterdepthnew 150 under resasf 200 gives (1-0.75)*100 = 25, which passes
                    // a threshold of 21.
                    if (perheightave<=(1-wrim.getSampleDouble(X, Y, 0)/wrasf.getSampleDouble(X, Y, 0))*100.0)
                    {
                        wres.setSample(X, Y, 0, wrori.getSample(X,Y,0)==0?1:wrori.getSample(X,Y,0));
                        list.add(new Coordinates(X,Y));
                    }
                }
            }
        }

      
        ImageComparator.Compare(result, "!=", 255, result, 0, result);
       
        wres = null;
        wrasf = null;
        wrori = null;
        wrim = null;
        list = null;
    }

    /**
     * Detect candidates using closing filter
     * @param image original image
     * @param size size of the closing filter
     * @param percentageheight percentage height of the detected objects
     * @param result resulting image
     * @param nbCPU number of CPU
     */
    private void CandidateDetection(BufferedImage image, int size, int percentageheight, BufferedImage result, int nbCPU)throws IOException
    {
        // Closing filter executing
        asfco.Parameters(new StructuringElement(size,StructuringElement.DISK));
        // Closing with a disk of radius size; the output goes into resasf.
        asfco.Filter(image, resasf, nbCPU);

        // Detection by difference image: thresholding candidates detection
        ImageArithmetic.Subtract(resasf, image, result, 0, 0);
        
        BufferedImage map = ImageNew.Same(image);
        
        switch (image.getType())
         {
            case BufferedImage.TYPE_BYTE_GRAY:
                 byte[] bbasf = ((DataBufferByte)resasf.getRaster().getDataBuffer()).getData();
                 byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                 byte[] bbmap = ((DataBufferByte)map.getRaster().getDataBuffer()).getData();
                 // Keeps a difference only when it reaches percentageheight percent of the closed
                 // value: 20 under 200 is 10% and is cleared with a threshold of 25. A 0/0 ratio
                 // is NaN, which the int cast turns into 0.
                 for (int i=0; i<bbasf.length; i++)
                     if ((int)(((double)(bbres[i]&0xFF)/(bbasf[i]&0xFF))*100)<percentageheight)
                         bbres[i]=0;
                 // Debug map of the percentage ratio after thresholding, saved as
                 // NN_PercentageMap.png.
                 for (int i=0; i<bbasf.length; i++)
                      bbmap[i]=(byte)(int)(((double)(bbres[i]&0xFF)/(bbasf[i]&0xFF))*100.0);
                 bbmap=null;
                 bbres=null;
                 bbasf=null;
                 ImageIO.Write(map, (nbsplit<10?"0":"")+nbsplit+"_PercentageMap.png", ImageIO.PNG);
                 break;
             default:
                 throw new IllegalArgumentException("Image type not supported.");
        }
        
        // Marker image
        ImageComparator.Compare(result, "!=", 0, original, 255, marker);

        // Detection by reconstruction
        ob.Filter(original, marker, prefilterdepthnew, nbCPU);
    }
    
    /**
     * Topographical image computation; currently not available.
     * @throws UnsupportedOperationException always
     */
    private void PreFilterDepthNew(BufferedImage image, int size, int percentageheight, boolean eightconnex, BufferedImage result, int nbCPU)throws IOException
    {
       throw new UnsupportedOperationException("Method to upgrade.");
    }

    private int CartoucheSize = -1;

    /**
     * Find the height of the image above the bottom cartouche
     */
    private void ProcessCutBorders(BufferedImage original)
    {
        // Scans upward from row height-2 in columns 2 and width-2 while the gray value is at most
        // 10. Each column needs a brighter pixel above that band, or the row index drops below 0
        // and getSample throws.
        int width = original.getWidth();
        int height = original.getHeight();
        
        WritableRaster wr = original.getRaster();
        
        int meas1;
        for (meas1=height-2; wr.getSample(2, meas1, 0)<=10; meas1--);
        
        int meas2;
        for (meas2=height-2; wr.getSample(width-2, meas2, 0)<=10; meas2--);
        
        // On the right column the scan steps one row further up and repeats, which also skips a
        // second band of values at most 10.
        meas2--;
        while (wr.getSample(width-2, meas2, 0)<=10)
        {
            
            meas2--;
            
        }
                
        // The smaller row index becomes the crop height passed to SubImageWH in the SEM path.
        CartoucheSize = Math.min(meas1,meas2);
    }

    /**
     * Allocate image size related images
     * @param original Image to compare
     */
    private void Allocations(BufferedImage original)
    {
        // Reuses the existing buffers when the new image has the same size and type as
        // borderprocessed.
        if (borderprocessed!=null && ImageTools.areDimensionsAndTypeEqual(original, borderprocessed))
            return;

        borderprocessed = ImageNew.Same(original);
        prefilterdepthnew = ImageNew.Same(original);
        localmin  = ImageNew.Same(original);
        resamin  = ImageNew.Same(original);
        localminnew  = ImageNew.Same(original);
        marker  = ImageNew.Same(original);
        resasf  = ImageNew.Same(original);
        candidates  = ImageNew.Same(original);
        // bincand stores one bit per pixel; binrebcand is created from it with ImageNew.Same.
        bincand  = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        binrebcand = ImageNew.Same(bincand);
        rebuiltcandidates = ImageNew.Same(original);
        detection  = ImageNew.Same(original);
    }

    /**
     * Remove the extension from a file name
     * @param s filename
     * @return Name of the file without its extension
     */
    private String FindName(String s)
    {
        // Cuts at the last dot: "img.01.tif" gives "img.01". The name must contain a dot,
        // otherwise charAt reaches index -1 and throws.
        int i = s.length()-1;
        for (; s.charAt(i)!='.'; i--);

        return s.substring(0, i);
    }

    /**
     * Find the minimum gray level of a labeled object
     * @param image gray level image
     * @param labels labels of the objects
     * @param number label of the object
     * @param position receives the position of the minimum
     * @return the minimum gray level
     */
    private int FindMin(BufferedImage image, int[] labels, int number, Coordinates position)
    {
        // Returns Integer.MAX_VALUE and leaves position unchanged when no pixel has the label.
        // labels must be row-major with width*height entries, and the strict comparison keeps the
        // first minimum in scan order.
        int min = Integer.MAX_VALUE;
        int width = image.getWidth();
        int height = image.getHeight();

        switch (image.getType())
        {
             case BufferedImage.TYPE_BYTE_GRAY:
                 byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                 int pos =0;
                 for (int y=0; y<height; y++)
                     for (int x=0; x<width; x++, pos++)
                         if (labels[pos]==number && (bb[pos]&0xFF)<min)
                         {
                             min=bb[pos]&0xFF;
                             position.X = x;
                             position.Y = y;
                         }
                 bb=null;
                 break;
             default:
                 throw new IllegalArgumentException("Image type not supported (yet).");
         }

         return min;
    }

    /**
     * SEMmode
     */
    public boolean SEMmode = true;

    /**
     * Rank filter shared by the SEM preprocessing of both batch methods.
     */
    private Rank rank = new Rank();

    /**
     * Trains every classifier on the balanced training table, then runs the training-set detection
     * and characterisation on each image without ground truth. Each component is labelled with the
     * mean Gold probability across the classifiers. Per image, it writes the kept rows as a text
     * table, plus a PNG with red Gold boxes (and cyan boxes for the rest when drawall is set)
     * under output/box.
     */
    public FichierTabule DetectCharacterizeClassify(String originalpath, BufferedImage noise, String training,
            List<GenericClassifier> classifiers, 
            FilenameFilter fnf, String output, boolean drawall, int nbCPU)throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");
        FichierTabule resfile = null;

        // The training file must follow the column layout produced by CharacterizationLabeling,
        // since its column indexes are reused on every detection table.
        FichierTabule trainingfile = new FichierTabule(training,true);
        trainingfile.TargetNominal("Class");
        int colbox = trainingfile.ColumnNumber("box");
        int colim = trainingfile.ColumnNumber("image");
        int colnum = trainingfile.ColumnNumber("number");
        int colposx = trainingfile.ColumnNumber("posx");
        int colposy = trainingfile.ColumnNumber("posy");
        int colwidth = trainingfile.ColumnNumber("width");
        int colheight = trainingfile.ColumnNumber("height");
        int colmag = trainingfile.ColumnNumber("magnification");
        int colproba = trainingfile.ColumnNumber("Probability");
        trainingfile.setExcludedColumn(colbox, true);
        trainingfile.setExcludedColumn(colim, true);
        trainingfile.setExcludedColumn(colposx, true);
        trainingfile.setExcludedColumn(colposy, true);
        trainingfile.setExcludedColumn(colwidth, true);
        trainingfile.setExcludedColumn(colheight, true);
        trainingfile.setExcludedColumn(colmag, true);
        trainingfile.setExcludedColumn(colnum, true);
        // Only feature columns and the class remain for learning, so their order must match the
        // first 20 values set on inst below.
        trainingfile.setExcludedColumn(colproba, true);

        // We delete Excluded columns
        FichierTabule learningfile = FichierTabuleTools.DeleteExcludedColumns(trainingfile);
        // Balancing runs on the feature-and-class table only, after the identification columns are
        // deleted.
        FichierTabule trainbal = dsb.Balance(learningfile, true);
        Instances instances = FichierTabuleConverter.FichierTabuleToWekaInstances(trainbal, "TrainingInstances");
        Instance inst = instances.firstInstance();

        int c;
        // Index of "Gold" in the last attribute, the class. Every trained classifier must report
        // the same index, or an Error is thrown.
        int pos = inst.attribute(inst.numAttributes()-1).indexOfValue("Gold");
        for (c=0; c<classifiers.size(); c++)
        {
            classifiers.get(c).Train(instances);
            if (pos!=classifiers.get(c).ClassIndexOf("Gold"))
                throw new Error("pos != classifiers.get(c).ClassIndexOf(\"Gold\"), must not occured!");
        }

        FichierTabule magnifications = null;
        IntPointer row = new IntPointer();
        // Without a noise image, each image gets a fresh blank binary image, so no candidate is
        // dropped for overlapping noise.
        boolean create = noise==null;
        File[] images;
        File[] boxes = new File(originalpath).listFiles();
        for (int box=0; box<boxes.length; box++)
        {
            if (!boxes[box].isDirectory())
                continue;

            try
            {
                // Get magnification data
                magnifications = new FichierTabule(boxes[box].getAbsolutePath()+"/Magnifications.txt", false);
                if (magnifications.Width()!=2)
                    throw new IllegalArgumentException("The file Magnification.txt has not 2 columns.");
                if (magnifications.ColumnType(0)!=FichierTabule.STRING || magnifications.ColumnType(1)!=FichierTabule.STRING)
                    throw new IllegalArgumentException("The file Magnification.txt does not contain only String columns.");
            }
            catch (Exception E)
            {
                System.err.println("No Magnification.txt file.");
                E.printStackTrace();
                // A missing or malformed Magnifications.txt ends the whole process.
                System.exit(0);
            }

            images = new File(boxes[box].getAbsolutePath()).listFiles(fnf);

            for (int i=0; i<images.length; i++)
            {
                try
                {
                    nbsplit++;
                    BufferedImage im = ImageIO.Read(images[i].getAbsolutePath());
                    if (ImageTools.isColored(im))
                        im = ImageConverter.RGB_To_GrayLevel(im, ImageConverter.CIE709);

                    //Query to get the magnification of this original image
                    magnifications.SelectWhere(0, FichierTabule.Equal, images[i].getName());
                    if (magnifications.nbSelected()!=1)
                        throw new Exception("magnifications.nbSelected() != 1");

                    //Get the magnification and the associated unit
                    String mag = magnifications.getValueString(magnifications.FirstSelected(), 1);
                    String unity = mag.substring(mag.length()-2);
                    if (!(unity.contains("nm") || unity.contains("mm")))
                        throw new Exception("Unity unknown: '"+unity+"'");
                    String valmag = mag.substring(0, mag.length()-2);
                    // Same unit rule as the training path: "2.5nm" gives 2.5, and "mm" values are
                    // multiplied by 1000.
                    double magnification = Double.valueOf(valmag)*(unity.contains("mm")?1000:1);
                    
                    if (SEMmode)
                        ProcessCutBorders(im);
               
                    if (SEMmode)
                    {
                        // Retrieve the contrast value
                        int radius = (int)((4)/magnification)+1;
                        StructuringElement se = new StructuringElement(radius, StructuringElement.DISK);
                        
                        BufferedImage resrank25 = rank.Filter(im, se, 75, nbCPU);
                        BufferedImage resrank50 = rank.Filter(im, se, Rank.MEDIAN, nbCPU);
                        BufferedImage resrank75 = rank.Filter(im, se, 25, nbCPU);
                        
                        switch (im.getType())
                        {
                             case BufferedImage.TYPE_BYTE_GRAY:
                                 byte[] bbres25 = ((DataBufferByte)resrank25.getRaster().getDataBuffer()).getData();
                                 byte[] bbres50 = ((DataBufferByte)resrank50.getRaster().getDataBuffer()).getData();
                                 byte[] bbres75 = ((DataBufferByte)resrank75.getRaster().getDataBuffer()).getData();
                                 byte[] bbim = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
                                 for (int x=0; x<bbim.length; x++)
                                     bbim[x]=(byte)(255-(double)(((bbres25[x]&0xFF)+(bbres50[x]&0xFF)+(bbres75[x]&0xFF)))/3);                            
                                 break;
                            // Other image types skip the inversion but still go through the crop,
                            // contrast and expansion below, whereas the training path rejects
                            // them.
                            default:
                                 break;
                        }
                        resrank75=null;
                        resrank50=null;
                        resrank25=null;
                                    
                        im = ImageNew.SubImageWH(im, 0, 0, im.getWidth(), CartoucheSize);
                        // Contrast
                        contrast = IF.MichelsonFromRanks(im, -2);
                        
                        im = dynexp.Filter(im, nbCPU);
                        System.gc();
                    }
                     
                    ImageIO.Write(im, (nbsplit<10?"0":"")+nbsplit+"_ImageToProcess.png", ImageIO.PNG);
                    System.out.println("Contrast = "+contrast);
                    

                    //DetectCharacterize
                    row.value = 0;
                    // Ground truth is null here, so every row starts with Probability 0.5 and
                    // Class "?" before scoring.
                    FichierTabule resdet = DetectCharacterizeLabel(im, null, create?new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_BYTE_BINARY):noise, magnification, row, boxes[box].getName(), images[i].getName(), log, nbCPU);

                    // Row 0's box name names the output subfolder; an image without any row throws
                    // here, and the catch below ends the run.
                    File out = new File(output+"/"+resdet.getValueString(0, colbox));
                    if (!out.exists())
                        out.mkdirs();
                    
                    // Keep only good rows
                    resdet.ClearAll();
                    // colproba+1 is the Class column; rows where it is null were never filled and
                    // are dropped.
                    resdet.SelectNull(colproba+1);
                    resdet.ExcludeSelected();
                    resdet = FichierTabuleTools.DeleteExcluded(resdet);
                    // Saved before scoring, so the text file still holds Probability 0.5 and Class
                    // "?".
                    resdet.Write(out.getAbsolutePath()+"/"+FindName(resdet.getValueString(0, colim))+".txt", false);

                    System.gc();
                    
                    //Classify
                    BufferedImage imres = null;
                    // The first row whose image name differs from imname loads that image as the
                    // drawing canvas; all rows of resdet come from one image.
                    String imname = "fjldsk;hfukfjhdsukfjhazqd%$$&:";
                    for (int r=0; r<resdet.Height(); r++)
                    {
                        if (!resdet.getValueString(r, colim).equalsIgnoreCase(imname))
                        {
                            BufferedImage imtmp = ImageIO.Read(originalpath+"/"+resdet.getValueString(r, colbox)+"/"+resdet.getValueString(r, colim));
                            imres = ImageConverter.GrayToColor(imtmp);
                            imtmp=null;
                            imname = resdet.getValueString(r, colim);
                        }
                        
                        // The first 20 columns are the features; text columns are never set on
                        // inst.
                        for (int x=0; x<20; x++)
                            switch (resdet.ColumnType(x))
                            {
                                case FichierTabule.INTEGER:
                                    inst.setValue(x, resdet.getValueInt(r, x));
                                    break;
                                case FichierTabule.DOUBLE:
                                    inst.setValue(x, resdet.getValueDouble(r, x));
                            }
                        double sum = 0;
                        try
                        {
                            // If a classifier throws, the row is skipped: its Probability and
                            // Class keep 0.5 and "?", and no box is drawn.
                            for (c=0; c<classifiers.size(); c++)
                                sum+=classifiers.get(c).Classify(inst)[pos];
                        }
                        catch (Exception E)
                        {
                            log.addNewException(E);
                            E.printStackTrace();
                            continue;
                        }
                        // Mean over the classifiers, written to the last two columns, Probability
                        // and Class.
                        if (Double.compare(sum, 0.0)!=0)
                            sum/=classifiers.size();
                        resdet.setValue(r, resdet.Width()-2, sum);
                        resdet.setValue(r, resdet.Width()-1, (0.5<=sum)?"Gold":"Other");
                        if (imres!=null)
                        {
                            if (0.5<=sum)
                                ImageDrawer.Rectangle(imres,
                                        resdet.getValueInt(r, colposx),
                                        resdet.getValueInt(r, colposy),
                                        resdet.getValueInt(r, colposx)+resdet.getValueInt(r, colwidth),
                                        resdet.getValueInt(r, colposy)+resdet.getValueInt(r, colheight),
                                        0, Colors.RED);
                            else if (drawall)
                                ImageDrawer.Rectangle(imres,
                                        resdet.getValueInt(r, colposx),
                                        resdet.getValueInt(r, colposy),
                                        resdet.getValueInt(r, colposx)+resdet.getValueInt(r, colwidth),
                                        resdet.getValueInt(r, colposy)+resdet.getValueInt(r, colheight),
                                        0, Colors.CYAN);
                        }                           
                    }
                    // The PNG keeps the image's file name unchanged.
                    ImageIO.Write(imres, out.getAbsolutePath()+"/"+resdet.getValueString(0, colim), ImageIO.PNG);
                    imres=null;
                    resdet=null;
                }
                catch (Exception E)
                {                     
                    E.printStackTrace();
                    log.addNewException(E);
                    System.gc();
                    // Any failure for an image is logged and then ends the whole process.
                    System.exit(0);
                }
            }
        }

        log.Stop();
        System.out.println(log.Resume());

        return resfile;
    }

    /**
     * Draws a red box and its row number for each selected row of file over folder/box/image,
     * saving one PNG per image under output/box. Rows come from NextSelected, so the caller's
     * selection decides the set. Rows of one image must be consecutive, otherwise the image is
     * reloaded and the rewritten file loses the earlier boxes.
     */
    public void DrawSelection(FichierTabule file, String folder, String output)throws Exception
    {
        int colbox = file.ColumnNumber("box");
        int colimage = file.ColumnNumber("image");
        int colposx = file.ColumnNumber("posx");
        int colposy = file.ColumnNumber("posy");
        int colwidth = file.ColumnNumber("width");
        int colheight = file.ColumnNumber("height");

        int row;
        String oldbox = null;
        String oldimage = null;
        BufferedImage image = null;
        int sx, sy, w, h;
        while (true)
        {
            row = file.NextSelected();
            // A new group starts at the end of the selection, at the first row, or when the box or
            // image name changes (case-insensitive). The finished image is written before the next
            // one is loaded.
            if (row==-1 || oldbox==null || 
                    !oldbox.equalsIgnoreCase(file.getValueString(row, colbox)) ||
                    !oldimage.equalsIgnoreCase(file.getValueString(row, colimage)))
            {
                if (image!=null)
                {
                    File out = new File(output+"/"+oldbox+"/");
                    if (!out.exists())
                        out.mkdirs();
                    ImageIO.Write(image, out.getAbsolutePath()+"/"+oldimage.replace(".tif", ".png"), ImageIO.PNG);
                }
                if (row==-1)
                    return;

                oldbox = file.getValueString(row, colbox);
                oldimage = file.getValueString(row, colimage);
                image = ImageConverter.GrayToColor(ImageIO.Read(folder+"/"+file.getValueString(row, colbox)
                       +"/"+file.getValueString(row, colimage)));
            }

            sx = file.getValueInt(row, colposx);
            sy = file.getValueInt(row, colposy);
            w = file.getValueInt(row, colwidth);
            h = file.getValueInt(row, colheight);

            ImageDrawer.Rectangle(image, sx, sy, sx+w, sy+h, 0, Colors.RED);
            // The label is the table row index, placed just right of the box's lower corner.
            ImageDrawer.Number(image, String.valueOf(row), sx+w+1, sy+h, Colors.RED);
        }
    }

    /**
     * Converts every file in folder whose name contains ".tif" into a PNG of its first channel,
     * written next to it; read or write failures are printed and the file is skipped.
     */
    public void FolderConverter(String folder)
    {
        String ext = ".tif";
        File[] images = new File(folder).listFiles();
        for (File image1 : images) 
        {
            if (image1.isFile() && image1.getName().contains(ext)) 
            {
                try 
                {
                    BufferedImage image = ImageIO.Read(image1.getAbsolutePath());
                    image = ImageConverter.Channel(image, 0);
                    ImageIO.Write(image, folder + "/" + image1.getName().replace(ext, ".png"), ImageIO.PNG);
                } 
                catch (IOException ex) 
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
