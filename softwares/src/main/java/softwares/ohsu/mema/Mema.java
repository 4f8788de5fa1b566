/*
 * Runs a two-stage batch pipeline over a folder of multi-channel TIFF microscopy images.
 * Segmentation writes nuclear and cell label maps plus check images, and features extraction reads
 * them back to write per-object feature tables. The public parameter fields must be set before
 * either entry point, and FindChannels turns Channel_Names and Channel_Purposes into channel index
 * lists that both stages use. Segment builds a safety mask with FindMask, hands nuclei to DapiMM,
 * merges small nuclei and renames the fixed-name intermediate files, then grows cells from the
 * nuclear labels with a marker watershed. Filters, descriptors and the nuclear labeling object are
 * fields reused from image to image, so one instance carries state between calls.
 */
package softwares.ohsu.mema;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import characterization.shapes.shapeIndexes.ShapeIndexesComputer;
import characterization.textures.lbp.LocalBinaryPattern;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import displays.Colors;

import filesAndFolders.fichiersTabules.FichierTabule;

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
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListIO;

import measures.BasicMeasures;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;

import morphology.Close;
import morphology.Dilate;
import morphology.Open;
import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.filters.AreaOpening;
import morphology.granulometry.PatternSpectrum;
import morphology.segmentation.watershed.Watershed;

import processing.filters.ContrastEqualizer;
import processing.filters.Invert;
import processing.filters.gradients.Sobel;
import processing.reducer.LinearGLR;
import processing.thresholding.Binary;
import processing.thresholding.Huang;
import processing.thresholding.Li;
import processing.thresholding.MeanThresholding;
import processing.thresholding.Otsu;
import processing.thresholding.Renyi;

import segmentation.cells.DapiMM;

import utils.LogFile;
import utils.memory.Allocator;

/**
 * Every filter, threshold and descriptor object is created once per instance and reused for each
 * image, so results read from them belong to the most recent image they processed.
 */
public class Mema
{
    private Allocator allocator = Allocator.Instance();
    private String Copyright = "Software version 1.0.3 developed by Sam Example for the Sample lab at Example Institute. Copyright (c) 2006-Today. All Rights Reserved.";
    /**
     * Only 20 passes the constructor check, and it also configures the DapiMM nuclear segmenter.
     */
    private final int Magnification;
    private AreaOpening ao = new AreaOpening();
    private Binary binary = new Binary();
    private Close close = new Close();
    private ContrastEqualizer equalizer = new ContrastEqualizer();
    private DapiMM dapi;
    private Dilate dilate = new Dilate();
    private DistanceMapComputer dmc = new DistanceMapComputer();
    private FillHole fh = new FillHole();
    private Invert invert = new Invert();
    private Open open = new Open();
    private Sobel sobel = new Sobel();
    private UnionFindCcl ccl = new UnionFindCcl();
    private Watershed watershed = new Watershed();
    private WhiteTopHat wth = new WhiteTopHat();
    private Huang huang = new Huang();
    private Li li = new Li();
    private MeanThresholding meanthres = new MeanThresholding();
    private Otsu otsu = new Otsu();
    private Renyi renyi = new Renyi();
    /**
     * Structuring elements are built once: disk 1 is the watershed neighbourhood, disk 2 dilates
     * the safety mask, disk 31 drives the cell top-hat, hexagon 2 opens and closes cell masks, and
     * the Montanari element feeds distance maps and DZM.
     */
    private StructuringElement sedisk1 = new StructuringElement(new Object[]{1, StructuringElement.DISK});
    private StructuringElement sedisk2 = new StructuringElement(new Object[]{2, StructuringElement.DISK});
    private StructuringElement sedisk31 = new StructuringElement(new Object[]{31, StructuringElement.DISK});
    private StructuringElement sehex2 = new StructuringElement(new Object[]{2, StructuringElement.HEXAGON});
    private StructuringElement selbp8 = new StructuringElement(new Object[]{1, StructuringElement.LBP, 8});
    private StructuringElement sem3 = new StructuringElement(new Object[]{3, StructuringElement.MONTANARI});
    private LogFile log = new LogFile();
    private final ArrayFeatures AF = new ArrayFeatures();
    private final ImageFeatures IF = new ImageFeatures();
    
    /** Creates a new instance of Mema */
    public Mema(int Magnification)
    {
        // Any other value throws, so no instance exists with an unset segmenter.
        switch(Magnification)
        {
            case 20:
                this.Magnification = Magnification;
                dapi = new DapiMM(Magnification, false);
                break;
            default:
                throw new IllegalArgumentException("Magnification not supported (yet).");
        }
    }
    
    //////////////////////////////////////
    //////// IMAGE SEGMENTATION //////////
    //////////////////////////////////////
    
    /* PARAMETERS */
    public boolean masksegment = true;
    /**
     * These flags select which Segment steps run for each image; a step that is skipped relies on
     * files left by an earlier run.
     */
    public boolean markersegment = true;
    public boolean nucleisegment = true;
    public boolean cellsegment = true;
    /**
     * When not empty, Segment skips images until one whose file name equals this value ignoring
     * case, then processes that image and every later one.
     */
    public String Segment_WaitFor = "";
    /**
     * When true, the JVM exits right after the first image that is processed.
     */
    public boolean SingleWork = false;
    /**
     * One entry per image band; an empty entry means that band is not written as a check PNG, so
     * features extraction cannot read it.
     */
    public String[] Channel_Names = null;
    /**
     * Parsed case-insensitively by FindChannels and must have the same length as Channel_Names.
     */
    public String[] Channel_Purposes = null;
    /* END OF PARAMETERS */
    private int DapiChannel = -1;
    /**
     * Filled by FindChannels: band indexes whose signal is combined to segment cells.
     */
    private List<Integer> CellSegmentationChannel =  new LinkedList<Integer>();
    /**
     * Band indexes measured over cell regions; also receives every cell segmentation band.
     */
    private List<Integer> CellsChannel =  new LinkedList<Integer>();
    /**
     * Band indexes measured over nuclear regions; always includes the Dapi band.
     */
    private List<Integer> NucleiChannel =  new LinkedList<Integer>();
    
    /**
     * Processes the sorted TIFF list one image at a time: it writes the named channels to the
     * checks folder, builds the nuclear safety mask, segments nuclei, then segments cells. A
     * failure in one image is logged and the loop moves to the next one. Results go to outputdir,
     * and check and intermediate images go to a sibling folder whose name is outputdir followed by
     * "-Checks".
     */
    public void Segment(String inputdir, String outputdir, int nbCPU) throws Exception
    {
        log.StartNewLog(this, "./");
        log.addComment(Copyright);
        System.out.println(Copyright);
        File out = new File(outputdir);
        if(!out.exists())
        {
            out.mkdirs();
        }
        out = null;
        // Every intermediate image in the methods below is written to and read from this sibling
        // folder, so it must exist before the loop starts.
        File checks = new File(outputdir + "-Checks/");
        if(!checks.exists())
        {
            checks.mkdirs();
        }
        checks = null;
        FindChannels();
        // Hidden files (names starting with a dot) are skipped; the match on ".tif" is
        // case-sensitive, so ".TIF" files are ignored.
        File[] images = new File(inputdir).listFiles((dir, name) ->
        {
            return name.charAt(0) != '.'
                    && name.endsWith(".tif");
        });
        // listFiles returns null when the path is not a readable directory; an existing empty
        // directory gives an empty array and no error.
        if(images == null)
        {
            throw new IOException("The directory '" + inputdir + "' does not exist or is empty.");
        }
        // Sorting fixes the processing order, which Segment_WaitFor depends on to resume at a
        // named image.
        Arrays.sort(images);
        System.out.println(images.length + " images found in '" + inputdir + "'");
        // The DapiMM parameter is halved for this run and doubled again after the loop, which puts
        // it back to its value before the call.
        dapi.SubtractToTopHat /= 2;
        boolean dirtybackground = false;
        int simplifytexture = 2;
        boolean equalize = false;
        boolean fillholes = true;
        boolean DeleteOnTop = true;
        boolean roi100saver = false;
        boolean work = Segment_WaitFor.isEmpty();
        for (int i = 0; i < images.length; i++)
        {
            try
            {
                if(!work)
                {
                    if(images[i].getName().equalsIgnoreCase(Segment_WaitFor))
                    {
                        work = true;
                    }
                    else
                    {
                        continue;
                    }
                }
                System.out.println(i + " / " + images.length);
                boolean keepworking = true;
                // The base name is everything before the first ".tif", so "a.tif" gives "a", and
                // every output file name is built from it.
                String name = images[i].getName().substring(0, images[i].getName().indexOf(".tif"));
                BufferedImage image = ImageIO.ReadBioFormat(images[i].getAbsolutePath());
                // Extract Dapi channel
                BufferedImage nuclei = (Channel_Names.length == 1) ? image : ImageConverter.Channel(image, DapiChannel);
                // saving channels
                for (int c = 0; c < Channel_Names.length; c++)
                {
                    if(!Channel_Names[c].isEmpty())
                    {
                        ImageIO.Write((Channel_Names.length == 1) ? image : ImageConverter.Channel(image, c), outputdir + "-Checks/" + name + "-" + Channel_Names[c] + ".png", ImageIO.PNG);
                    }
                }
                // This check runs after the channel PNGs are written, so a mismatched image can
                // still leave partial check files behind.
                if(image.getRaster().getNumBands() != Channel_Names.length)
                {
                    throw new IllegalArgumentException("The number of channels in the image is different from the number of channels defined in the parameter 'Channel_Names'.");
                }
                if(masksegment && keepworking)
                {
                    // Level 1 with rate 0.75 places the threshold three quarters of the way from
                    // the second to the third sorted automatic threshold; a false result (empty
                    // mask) clears keepworking and skips both segmentation steps.
                    keepworking &= FindMask(nuclei, -1, 1, 0.75, true, name, outputdir + "-Checks/", "DAPI", "Nuclei Safety Mask", nbCPU);
                }
                if(nucleisegment && keepworking)
                {
                    try
                    {
                        // The mask is read back from the PNG that FindMask just wrote under the
                        // "Nuclei Safety Mask" suffix, so both names must stay in step.
                        BufferedImage mask = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "-Checks/" + name + " - Nuclei Safety Mask" + ".png"));
                        // DapiMM writes its results under fixed names in the checks folder; the
                        // two calls that follow rework those files and then rename them with the
                        // image name.
                        dapi.Segmentation(nuclei, false, 2, false, true, true, false, mask, 250, outputdir + "-Checks/", nbCPU);
                        // Must run before Rename, because it reads "Watershed - Basins.tif" and
                        // "Segmentation - ROI.png" under their fixed names.
                        MergeSmallNuclei(nuclei, outputdir + "-Checks/");
                        Rename(name, outputdir + "-Checks/");
                        // After Rename the basins carry the image name; they are narrowed to 16
                        // bits, saved as "<name>-Nuclei.png" in outputdir, and the TIFF is
                        // deleted.
                        File f = new File(outputdir + "-Checks/" + name + " - Nuclei Basins.tif");
                        BufferedImage nucs = ImageIO.Read(f);
                        BufferedImage nuc = ImageConverter.IntToShort(nucs);
                        ImageIO.Write(nuc, outputdir + "/" + name + "-Nuclei.png", ImageIO.PNG);
                        f.delete();
                        f = null;
                        nuclei = allocator.Release(nuclei);
                        nuc = allocator.Release(nuc);
                        mask = null;
                        nucs = null;
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        log.addNewException(ex, "Cannot segment nuclei in image " + name);
                    }
                    catch(Error e)
                    {
                        e.printStackTrace();
                        log.addNewError(e, "Cannot segment nuclei in image " + name);
                    }
                } // nucleisegment
                // SegmentCells reads "<name>-Nuclei.png" from outputdir, so nuclei must have been
                // segmented in this run or an earlier one.
                if(cellsegment && keepworking && !CellSegmentationChannel.isEmpty())
                {
                    try
                    {
                        List<BufferedImage> cells = new LinkedList<BufferedImage>();
                        for (int c = 0; c < CellSegmentationChannel.size(); c++)
                        {
                            cells.add(ImageConverter.Channel(image, CellSegmentationChannel.get(c)));
                        }
                        SegmentCells(cells, CellSegmentationChannel, outputdir, name, nbCPU);
                        for (int c = 0; c < cells.size(); c++)
                        {
                            cells.set(c, allocator.Release(cells.get(c)));
                        }
                        cells.clear();
                        cells = null;
                        // Releasing cached buffers after each image keeps memory use bounded
                        // across a long batch.
                        allocator.ClearAll(true);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        log.addNewException(ex, "Cannot segment cells in image " + name);
                    }
                    catch(Error e)
                    {
                        e.printStackTrace();
                        log.addNewError(e, "Cannot segment cells in image " + name);
                    }
                } // cellsegment
                image = null;
                nuclei = allocator.Release(nuclei);
                allocator.ClearAll(true);
                if(SingleWork)
                {
                    System.exit(0);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                log.addNewException(ex, "Cannot process images: " + images[i].getAbsolutePath());
            }
            catch(Error e)
            {
                e.printStackTrace();
                log.addNewError(e, "Cannot process images: " + images[i].getAbsolutePath());
            }
        }
        System.out.println("Segmentation done!\n" + Copyright);
        // Undoes the halving done before the loop.
        dapi.SubtractToTopHat *= 2;
        log.Stop();
    }
    
    /**
     * Validates the two parameter arrays and rebuilds the channel lists from scratch, so repeated
     * calls do not pile up entries. For example, purposes {"Dapi","Cells_Segmentation","Cells",""}
     * give Dapi 0, segmentation [1], cells [1, 2] and nuclei [0].
     */
    private void FindChannels()
    {
        if(Channel_Purposes == null)
        {
            throw new IllegalArgumentException("The parameter 'Channel_Purposes' must be defined.");
        }
        if(Channel_Names == null)
        {
            throw new IllegalArgumentException("The parameter 'Channel_Names' must be defined.");
        }
        if(Channel_Names.length != Channel_Purposes.length)
        {
            throw new IllegalArgumentException("The parameters 'Channel_Names' and 'Channel_Purposes' must contain the same number of elements.");
        }
        // The lists are cleared because the instance may run Segment and then FeaturesExtraction,
        // and each calls this method.
        DapiChannel = -1;
        CellSegmentationChannel.clear();
        CellsChannel.clear();
        NucleiChannel.clear();
        for (int i = 0; i < Channel_Purposes.length; i++)
        {
            switch(Channel_Purposes[i].toLowerCase())
            {
                case "":
                    break;
                case "dapi":
                    // A second Dapi entry throws, because only one band can feed the nuclear
                    // segmentation.
                    if(DapiChannel != -1)
                    {
                        throw new IllegalArgumentException("Dapi listed twice in parameter 'Channel_Purposes'.");
                    }
                    DapiChannel = i;
                    NucleiChannel.add(i);
                    break;
                // There is no break here on purpose: a cell segmentation band falls through and is
                // also added to the cell feature channels.
                case "cells_segmentation":
                case "cell_segmentation":
                    CellSegmentationChannel.add(i);
                case "cells":
                case "cell":
                    CellsChannel.add(i);
                    break;
                case "nuclei":
                case "nucleus":
                    NucleiChannel.add(i);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported keywork in 'Channel_Purposes': '" + Channel_Purposes[i] + "', expected {Dapi, Cells_Segmentation, Cells, Nuclei}");
            }
        }
        // Both stages need a nuclear band, so a configuration without one is rejected.
        if(DapiChannel == -1)
        {
            throw new IllegalArgumentException("No 'Dapi' channel found/defined.");
        }
        System.out.println("Information found:");
        System.out.println(" - Dapi is in channel " + DapiChannel);
        ListIO.Display(CellSegmentationChannel, " - Channel(s) used for cells segmentation", " ");
        ListIO.Display(CellsChannel, " - Cellular channel(s) used for features extraction", " ");
        ListIO.Display(NucleiChannel, " - Nuclei channel(s) used for features extraction", " ");
    }
    
    /**
     * Reads the DapiMM watershed basins and merges nuclei smaller than a third of the median
     * nucleus size into neighbours. It relabels the result, removes orphan ROI pixels and repaints
     * the color overlay. It reads and writes the fixed-name files in outputdir in place, so it
     * must run before Rename.
     */
    private void MergeSmallNuclei(BufferedImage nuclei, String outputdir) throws IOException
    {
        BufferedImage basins = ImageIO.Read(outputdir + "/Watershed - Basins.tif");
        // With no nucleus found, only the plain grayscale overlay is written, so Rename still
        // finds a Full Color file.
        if(ImageTools.isBlack(basins))
        {
            BufferedImage srccolor = ImageConverter.GrayToColor(nuclei);
            ImageIO.Write(srccolor, outputdir + "/Segmentation - Full Color.png", ImageIO.PNG);
            return;
        }
        int width = basins.getWidth();
        int height = basins.getHeight();
        // This array is the raster's own storage, so copying labels into it changes the basins
        // image that is written afterwards.
        int[] ibbassins = ((DataBufferInt) basins.getRaster().getDataBuffer()).getData();
        ccl.ImportLabels(ibbassins, width, height);
        int[] clone = ccl.Sizes().clone();
        Arrays.sort(clone);
        // The median of the sorted sizes divided by three sets the merge limit; sizes {30, 90,
        // 120, 300, 600} give clone[2] = 120 and minsize 40.
        int minsize = clone[clone.length >> 1] / 3;
        clone = null;
        dapi.MergeSmallCCs(ccl, minsize);
        // Merged labels are copied into the image, then the image is labelled again and copied
        // once more, so the saved basins hold the relabelled values.
        System.arraycopy(ccl.Labels1D(), 0, ibbassins, 0, ibbassins.length);
        ccl.Label(basins, 0, true);
        System.arraycopy(ccl.Labels1D(), 0, ibbassins, 0, ibbassins.length);
        ImageIO.Write(basins, outputdir + "/Watershed - Basins.tif", ImageIO.TIF);
        BufferedImage roi = ImageIO.Read(outputdir + "/Segmentation - ROI.png");
        byte[] bbroi = ((DataBufferByte) roi.getRaster().getDataBuffer()).getData();
        // ROI pixels at 255 that no longer lie in any basin are cleared, so the overlay paints no
        // outline for pixels outside every basin; this assumes the ROI is one byte per pixel at
        // the same size as the basins.
        for (int x = 0; x < ibbassins.length; x++)
        {
            if(0 == ibbassins[x] && (bbroi[x] & 0xFF) == 255)
            {
                bbroi[x] = 0;
            }
        }
        ImageIO.Write(roi, outputdir + "/Segmentation - ROI.png", ImageIO.PNG);
        BufferedImage srccolor = ImageConverter.GrayToColor(nuclei);
        DapiMM.Paint(basins, roi, srccolor);
        ImageIO.Write(srccolor, outputdir + "/Segmentation - Full Color.png", ImageIO.PNG);
        roi = allocator.Release(roi);
        basins = allocator.Release(basins);
    }
    
    /**
     * Area threshold passed to the area opening of the binary mask.
     */
    private int AOThreshold = 150;
    /**
     * Hole-size threshold passed to the hole filling of the mask.
     */
    private int FHThreshold = 500;
    /**
     * When true, the contrast-equalized image from an earlier run is read instead of computed.
     */
    private boolean ReadMask = false;
    /**
     * Builds a binary mask of bright objects: it converts to 8-bit gray, optionally applies CLAHE,
     * thresholds between automatic thresholds, then applies area opening, dilation and hole
     * filling. The mask is written as "<name> - <extout>.png" in outputdir. Returns false only
     * when the mask is empty.
     */
    public boolean FindMask(BufferedImage image, int channel, int thresholdlevel, double thresholdrate, boolean CE, String name, String outputdir, String extce, String extout, int nbCPU) throws IOException
    {
        // thresholdlevel picks one of the four sorted automatic thresholds (index 0 to 3);
        // thresholdrate must be at least 0 and below 1.
        if(thresholdlevel < 0 || 3 < thresholdlevel)
        {
            throw new IllegalArgumentException("The threshold level value must be in range [0,3]");
        }
        if (thresholdrate < 0 || 1 <= thresholdrate)
        {
            throw new IllegalArgumentException("The threshold rate value must be in range [0,1[");
        }
        BufferedImage gray = null;
        // channel is used only for 3-byte BGR input; 16-bit gray is converted down to 8 bits and
        // any other type throws.
        switch(image.getType())
        {
            case BufferedImage.TYPE_3BYTE_BGR:
                gray = ImageConverter.Channel(image, channel);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                gray = image;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                gray = ImageConverter.UShortGrayToGray(image, true);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
        String cext = (CE) ? " CE.png" : ".png";
        BufferedImage dapimp = null;
        if(ReadMask)
        {
            dapimp = ImageIO.Read(outputdir + "/" + name + " - " + extce + cext);
        }
        else if(!CE)
        {
            dapimp = gray;
        }
        else
        {
            dapimp = equalizer.Filter(gray, ContrastEqualizer.Equalization.CLAHE, nbCPU);
        }
        // The contrast image is saved only when it was computed, so a ReadMask run leaves the
        // earlier file untouched.
        if(!ReadMask)
        {
            ImageIO.Write(dapimp, outputdir + "/" + name + " - " + extce + cext, ImageIO.PNG);
        }
        gray = null;
        BufferedImage bin = ImageNew.Same(dapimp);
        // Each of the four methods is run only so that its threshold can be read; bin is
        // overwritten each time and thresholded again below.
        huang.Filter(dapimp, bin, nbCPU);
        li.Filter(dapimp, bin, nbCPU);
        otsu.Filter(dapimp, bin, nbCPU);
        renyi.Filter(dapimp, bin, nbCPU);
        int[] thres = new int[]{huang.getThreshold(0), li.getThreshold(0), otsu.getThreshold(0), renyi.getThreshold(0)};
        Arrays.sort(thres);
        // Below level 3 the threshold is interpolated toward the next sorted value: with {40, 60,
        // 80, 100}, level 1 and rate 0.75 give 60 + (int)(0.75 * 20) = 75. Level 3 has no next
        // value and scales instead, giving (int)(1.75 * 100) = 175.
        int threshold = (thresholdlevel == 3) ? (int) ((1.0 + thresholdrate) * thres[thresholdlevel]) : thres[thresholdlevel] + (int) (thresholdrate * (thres[thresholdlevel + 1] - thres[thresholdlevel]));
        binary.Filter(dapimp, threshold, bin, nbCPU);
        dapimp = allocator.Release(dapimp);
        // The area-opened mask is dilated into bin, then the holes are filled back into binao, so
        // binao ends as the final mask.
        BufferedImage binao = ao.Filter(bin, AOThreshold, true);
        dilate.Filter(binao, sedisk2, bin, nbCPU);
        fh.Fill(bin, ccl, FHThreshold, true, binao);
        bin = allocator.Release(bin);
        ImageIO.Write(ImageConverter.GrayToBinary(binao), outputdir + "/" + name + " - " + extout + ".png", ImageIO.PNG);
        // An empty mask is still written, so the file exists, and the event is logged before
        // returning false.
        if(ImageTools.isBlack(binao))
        {
            binao = allocator.Release(binao);
            log.addComment("No nuclei found (empty mask) in image " + name + ", for " + extce + " & " + extout);
            return false; // no segmentation to do
        }
        binao = allocator.Release(binao);
        return true;
    }
    
    /**
     * Grows one cell region around each nucleus by running a watershed on the gradient of the
     * brightest marker signal. It seeds the watershed with the nuclear labels plus one extra label
     * covering the background. The labels are written as "<name>-Cells.png" in outputdir, with a
     * red and yellow outline overlay in the checks folder.
     */
    private void SegmentCells(List<BufferedImage> cells, List<Integer> channels, String outputdir, String name, int nbCPU) throws IOException
    {
        BufferedImage nucbasins = ImageIO.Read(outputdir + "/" + name + "-Nuclei.png");
        nucbasins = ImageConverter.ShortToInt(nucbasins);
        // Adding 13 to the largest nuclear label gives a label no nucleus uses, which serves as
        // the background marker.
        int maxlabel = (int) IF.Maximum(nucbasins) + 13;
        BufferedImage maxcell = ImageNew.Clone(cells.get(0));
        // Each marker channel is binarized on its own and the masks are merged by pixel maximum,
        // so a pixel counts as cell if any channel marks it.
        BufferedImage bincells = BinarizeCells(cells.get(0), outputdir + "-Checks/", name, channels.get(0), nbCPU);
        for (int i = 1; i < cells.size(); i++)
        {
            ImageOperations.Maximum(maxcell, cells.get(i), maxcell);
            BufferedImage bincell = BinarizeCells(cells.get(i), outputdir + "-Checks/", name, channels.get(i), nbCPU);
            ImageOperations.Maximum(bincells, bincell, bincells);
            bincell = null;
        }
        // After inversion the mask marks the background.
        invert.Filter(bincells, bincells, nbCPU);
        // The background mask is kept only where there is no nucleus, so nuclei are never seeded
        // as background.
        ImageComparator.Compare(nucbasins, "==", 0, bincells, 0, bincells);
        // Background pixels are given maxlabel in the marker image, while the other pixels keep
        // their nuclear label or zero.
        ImageComparator.Compare(bincells, "==", 0, nucbasins, maxlabel, nucbasins);
        // The watershed floods the Sobel gradient of the per-pixel maximum over all marker
        // channels.
        BufferedImage gradcell = sobel.Filter(maxcell, nbCPU);
        // for drawing
        BufferedImage maxcellce = ImageIO.Read(outputdir + "-Checks/" + name + " - Marker " + channels.get(0) + " CE.png");
        for (int i = 1; i < cells.size(); i++)
        {
            BufferedImage cellce = ImageIO.Read(outputdir + "-Checks/" + name + " - Marker " + channels.get(i) + " CE.png");
            ImageOperations.Maximum(maxcellce, cellce, maxcellce);
            cellce = null;
        }
        watershed.watershed(gradcell, nucbasins, sedisk1);
        // The background basin is set to zero, so the saved map holds only the cell labels grown
        // from nuclei.
        ImageComparator.Compare(watershed.Basins(), "!=", maxlabel, watershed.Basins(), 0, watershed.Basins());
        BufferedImage rgb = ImageConverter.GrayToColor(maxcellce);
        ImageDrawer.Cells(rgb, ((DataBufferInt) watershed.Basins().getRaster().getDataBuffer()).getData(), Colors.RED, Colors.YELLOW);
        // Labels are narrowed to 16 bits for PNG, matching the "-Nuclei.png" format that
        // FeaturesExtraction reads back.
        ImageIO.Write(ImageConverter.IntToShort(watershed.Basins()), outputdir + "/" + name + "-Cells.png", ImageIO.PNG);
        ImageIO.Write(rgb, outputdir + "-Checks/" + name + " - Cells Segmentation.png", ImageIO.PNG);
        rgb = null;
        nucbasins = null;
        maxcellce = null;
        maxcell = null;
        gradcell = null;
        bincells = null;
    }
    
    /**
     * Binarizes one marker channel: CLAHE, a mean threshold, then opening and closing with a small
     * hexagon, kept only where the disk-31 white top-hat is nonzero. The equalized image is saved
     * as "<name> - Marker <num> CE.png" because SegmentCells reads it back for drawing.
     */
    private BufferedImage BinarizeCells(BufferedImage cells, String outputdir, String name, int num, int nbCPU) throws IOException
    {
        BufferedImage gray = null;
        switch(cells.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
                gray = cells;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                gray = ImageConverter.UShortGrayToGray(cells, true);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
        BufferedImage cellce = equalizer.Filter(gray, ContrastEqualizer.Equalization.CLAHE, nbCPU);
        ImageIO.Write(cellce, outputdir + "/" + name + " - Marker " + num +" CE.png", ImageIO.PNG);
        BufferedImage cellth = wth.Filter(cellce, sedisk31, nbCPU);
        BufferedImage bin = ImageNew.Same(cellce);
        meanthres.Filter(cellce, bin, nbCPU);
        BufferedImage binop = open.Filter(bin, sehex2, nbCPU);
        BufferedImage bincl = close.Filter(binop, sehex2, nbCPU);
        // Pixels where the top-hat is zero are forced to zero in the cleaned mask, which removes
        // the smooth large-scale background.
        ImageComparator.Compare(cellth, "!=", 0, bincl, 0, bincl);
        gray = allocator.Release(gray);
        cellce = allocator.Release(cellce);
        bin = allocator.Release(bin);
        binop = allocator.Release(binop);
        return bincl;
    }
    
    //////////////////////////////////////
    ///////// FEATURES EXTRACTION ////////
    //////////////////////////////////////
    
    /* PARAMETERS */
    public String FE_Image = "";
    /**
     * When true, each intensity image gets a white top-hat sized from the objects' largest inner
     * distance before features are measured.
     */
    public boolean FE_SubtractBackground = false;
    /* END OF PARAMETERS */
    
    public void FeaturesExtraction(String inputdir, String segmentationdir, int nbCPU) throws Exception
    {
        // Reads the channel PNGs and the label maps written by Segment and, for each image, writes
        // one feature table per cell channel and cell region type and one per nuclear channel.
        // segmentationdir must be the outputdir given to Segment, because the checks folder is
        // found by adding "-Checks" to it.
        log.StartNewLog(this, "./");
        log.addComment(Copyright);
        System.out.println("\nFeatures extraction:\n" + Copyright);
        FindChannels();
        File[] images = new File(inputdir).listFiles((dir, name) ->
        {
            return name.charAt(0) != '.'
                    && name.endsWith(".tif");
        });
        Arrays.sort(images);
        System.out.println(images.length + " image(s) found in " + inputdir);
        // Descriptor parameters are set once here and shared by every image and every
        // ComputeFeatures call, so the column counts stay the same for all tables.
        ps.Parameters(1, 7, 2, 0, -2);
        lbp.Parameters(selbp8, LocalBinaryPattern.UNIFORM2, 0);
        haralick.Parameters(new LinearGLR(64), 64, 0);
        szm.Parameters(64, 1, new LinearGLR(64), 0, true);
        dzm.Parameters(64, 1, sem3, false, false, new LinearGLR(64), 0, true);
        // nuclear shape indexes excluded from the extraction
        sic.Indexes[3] = null;
        sic.Indexes[5] = null;
        sic.Indexes[10] = null;
        Arrays.fill(sic.Indexes, 13, 20, null);
        sic.Indexes[22] = null;
        sic.Indexes[24] = null;
        sic.Indexes[25] = null;
        // Cell labels need their own labeling object because the nuclear one stays loaded for the
        // nuclear loop and the cytoplasm-minus-nuclei split.
        UnionFindCcl cellccl = new UnionFindCcl();
        // Works like Segment_WaitFor: images before the one named here are skipped.
        boolean work = FE_Image.isEmpty();
        for (int im = 0; im < images.length; im++)
        {
            try
            {
                String imname = images[im].getName();
                String name = imname.substring(0, imname.indexOf(".tif"));
                if(!work)
                {
                    if(imname.equalsIgnoreCase(FE_Image))
                    {
                        work = true;
                    }
                    else
                    {
                        continue;
                    }
                }
                System.out.println(im + " / " + images.length);
                // Reading segmentation map
                StructuringElement senuclei = null;
                StructuringElement secells = null;
                BufferedImage nucseg = ImageIO.Read(segmentationdir + "/" + name + "-Nuclei.png");
                nucseg = ImageConverter.ShortToInt(nucseg);
                // Bounding boxes must be computed before SeparateNucleiCells and ComputeFeatures
                // read minx, maxx, miny and maxy.
                ccl.ImportLabels(((DataBufferInt) nucseg.getRaster().getDataBuffer()).getData(), nucseg.getWidth(), nucseg.getHeight());
                ccl.ComputeBoundingBoxes();
                if(ccl.ConnectedComponentsNumber() == 0)
                {
                    continue; // no need to compute features, no cell segmented
                }
                // Correction parameter for the separation of an object during image features extract subtract background computation
                if(FE_SubtractBackground)
                {
                    // The structuring element size comes from the largest distance-map value
                    // inside any object; a maximum of 12.4 rounds to 12 and gives a hexagon of
                    // size 19, so the top-hat element is wider than every object.
                    BufferedImage ims = ImageNew.Same(nucseg, BufferedImage.TYPE_BYTE_GRAY);
                    ImageComparator.Compare(nucseg, "!=", 0, 255, 0, ims);
                    dmc.Compute(ims, sem3);
                    int max = (int) (AF.Maximum(dmc.getMontanariMap1D()) + 0.5);
                    senuclei = new StructuringElement(new Object[]{max + 7, StructuringElement.HEXAGON});
                    ims = allocator.Release(ims);
                }
                BufferedImage cellseg = null;
                // Cell tables are produced only when there are both cell feature channels and cell
                // segmentation channels; otherwise cellseg stays null and the cell loop does not
                // run.
                if(0 < CellsChannel.size() && !CellSegmentationChannel.isEmpty())
                {
                    cellseg = ImageIO.Read(segmentationdir + "/" + name + "-Cells.png");
                    cellseg = ImageConverter.ShortToInt(cellseg);
                    cellccl.ImportLabels(((DataBufferInt) cellseg.getRaster().getDataBuffer()).getData(), cellseg.getWidth(), cellseg.getHeight());
                    // Copying the raw pixel values over the imported labels makes label i in
                    // Labels1D the same value as in the saved cell map.
                    System.arraycopy(((DataBufferInt) cellseg.getRaster().getDataBuffer()).getData(), 0, cellccl.Labels1D(), 0, cellccl.Labels1D().length);
                    cellccl.ComputeBoundingBoxes();
                    // Correction parameter for the separation of an object during image features extract subtract background computation
                    if(FE_SubtractBackground)
                    {
                        BufferedImage ims = ImageNew.Same(cellseg, BufferedImage.TYPE_BYTE_GRAY);
                        ImageComparator.Compare(cellseg, "!=", 0, 255, 0, ims);
                        dmc.Compute(ims, sem3);
                        int max = (int) (AF.Maximum(dmc.getMontanariMap1D()) + 0.5);
                        secells = new StructuringElement(new Object[]{max + 7, StructuringElement.HEXAGON});
                        ims = allocator.Release(ims);
                    }
                }
                // CELLS
                for (int c = 0; cellseg != null && c < CellsChannel.size(); c++)
                {
                    // The intensity image is the per-channel check PNG that Segment wrote, found
                    // by channel name.
                    BufferedImage image = ImageIO.Read(segmentationdir + "-Checks/" + name + "-" + Channel_Names[CellsChannel.get(c)] + ".png");
                    // secells is set only when cells were read, which holds inside this loop
                    // because cellseg is non-null here.
                    image = FE_SubtractBackground ? wth.Filter(image, secells, nbCPU) : image;
                    // Whole cell regions are measured first, then the same cells with nuclear
                    // pixels removed, giving two tables per channel.
                    List<BufferedImage> cellslist = SeparateNucleiCells(cellccl, image);
                    FichierTabule cellfeatures = ComputeFeatures(cellccl, cellslist, false, nbCPU);
                    cellfeatures.Write(segmentationdir + "/" + name + "-" + Channel_Names[CellsChannel.get(c)] + "-"
                            + "Cytoplasm.txt", false);
                    cellslist.clear();
                    cellslist = null;
                    cellfeatures.Kill();
                    cellfeatures = null;
                    List<BufferedImage> cellsminusnucleilist = SeparateCellsMinusNuclei(ccl, cellccl, image);
                    FichierTabule cellminusnucleifeatures = ComputeFeatures(cellccl, cellsminusnucleilist, false, nbCPU);
                    cellminusnucleifeatures.Write(segmentationdir + "/" + name + "-" + Channel_Names[CellsChannel.get(c)] + "-"
                            + "CytoplasmMinusNuclei.txt", false);
                    cellsminusnucleilist.clear();
                    cellsminusnucleilist = null;
                    cellminusnucleifeatures.Kill();
                    cellminusnucleifeatures = null;
                    image = null;
                }
                // NUCLEI
                for (int c = 0; c < NucleiChannel.size(); c++)
                {
                    // Nuclear channels use the nuclear labels and request the shape index columns
                    // as well.
                    BufferedImage image = ImageIO.Read(segmentationdir + "-Checks/" + name + "-" + Channel_Names[NucleiChannel.get(c)] + ".png");
                    image = FE_SubtractBackground ? wth.Filter(image, senuclei, nbCPU) : image;
                    List<BufferedImage> nucleilist = SeparateNucleiCells(ccl, image);
                    FichierTabule nucfeatures = ComputeFeatures(ccl, nucleilist, true, nbCPU);
                    nucfeatures.Write(segmentationdir + "/" + name + "-" + Channel_Names[NucleiChannel.get(c)] + "-"
                            + "Nuclei.txt", false);
                    nucleilist.clear();
                    nucleilist = null;
                    nucfeatures.Kill();
                    nucfeatures = null;
                    image = null;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                log.addNewException(ex, "Cannot extract features from image " + images[im].getAbsolutePath());
            }
            catch(Error e)
            {
                e.printStackTrace();
                log.addNewError(e, "Cannot extract features from image " + images[im].getAbsolutePath());
            }
        }
        System.out.println("Features extraction done!\n" + Copyright);
        log.Stop();
    }
    
    /**
     * Cuts one patch per label from 1 to the component count: the label's bounding box grown by
     * one pixel and clamped to the image, with every pixel of another label set to 0, then padded
     * to two pixels wider and taller. Patch i-1 belongs to label i, which ComputeFeatures relies
     * on.
     */
    private List<BufferedImage> SeparateNucleiCells(UnionFindCcl ccl, BufferedImage staining)
    {
        List<BufferedImage> images = new ArrayList<BufferedImage>(ccl.ConnectedComponentsNumber() + 13);
        int width = staining.getWidth();
        int height = staining.getHeight();
        int margin = 1;
        int[] labels = ccl.Labels1D();
        int[] minx = ccl.minx();
        int[] maxx = ccl.maxx();
        int[] miny = ccl.miny();
        int[] maxy = ccl.maxy();
        for (int i = 1; i <= ccl.ConnectedComponentsNumber(); i++)
        {
            // A box touching the image border is clamped: minx 0 gives sx 0, and maxx width-1
            // gives ex width-1.
            int sx = (minx[i] - 1 < 0) ? 0 : minx[i] - 1;
            int sy = (miny[i] - 1 < 0) ? 0 : miny[i] - 1;
            int ex = (width <= maxx[i] + 1) ? (width - 1) : maxx[i] + 1;
            int ey = (height <= maxy[i] + 1) ? (height - 1) : maxy[i] + 1;
            BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
            // The staining must be 16-bit gray, since the patch buffer is cast to a short buffer.
            short[] sbpatch = ((DataBufferUShort) patch.getRaster().getDataBuffer()).getData();
            int p = 0;
            // ONLY RECTANGULAR SUB IMAGE, SLOW
            for (int y = sy; y <= ey; y++)
            {
                int x = sx;
                // p walks the patch row by row while pos walks the same pixels in the full image,
                // so their steps stay aligned only if the patch holds exactly (ex-sx+1)*(ey-sy+1)
                // pixels in row order.
                int pos = x + y * width;
                while (x <= ex)
                {
                    if(labels[pos] != i)
                    {
                        sbpatch[p] = 0;
                    }
                    x++;
                    pos++;
                    p++;
                }
            }
            // The zero border added by padding keeps the object away from the patch edge for the
            // texture and shape descriptors.
            patch = ImageOperations.Padding(patch, patch.getWidth() + 2, patch.getHeight() + 2, 0);
            images.add(patch);
            sbpatch = null;
            patch = null;
        }
        return images;
    }
    
    /**
     * Works like SeparateNucleiCells, but on cell bounding boxes and on cell labels minus nuclear
     * labels, so pixels covered by a nucleus drop out of each cell's patch.
     */
    private List<BufferedImage> SeparateCellsMinusNuclei(UnionFindCcl nucccl, UnionFindCcl cellccl, BufferedImage staining) throws IOException
    {
        List<BufferedImage> images = new ArrayList<BufferedImage>(ccl.ConnectedComponentsNumber() + 13);
        int width = staining.getWidth();
        int height = staining.getHeight();
        int margin = 1;
        int[] minx = cellccl.minx();
        int[] maxx = cellccl.maxx();
        int[] miny = cellccl.miny();
        int[] maxy = cellccl.maxy();
        // The labels are cloned so that the subtraction does not change the labels held by the
        // cell labeling object.
        int[] celllabels = cellccl.Labels1D().clone();
        ArrayArithmetic.Subtract(celllabels, nucccl.Labels1D(), celllabels, 0, 0);
        for (int i = 1; i <= ccl.ConnectedComponentsNumber(); i++)
        {
            int sx = (minx[i] - 1 < 0) ? 0 : minx[i] - 1;
            int sy = (miny[i] - 1 < 0) ? 0 : miny[i] - 1;
            int ex = (width <= maxx[i] + 1) ? (width - 1) : maxx[i] + 1;
            int ey = (height <= maxy[i] + 1) ? (height - 1) : maxy[i] + 1;
            BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
            short[] sbpatch = ((DataBufferUShort) patch.getRaster().getDataBuffer()).getData();
            int p = 0;
            // ONLY RECTANGULAR SUB IMAGE, SLOW
            for (int y = sy; y <= ey; y++)
            {
                int x = sx;
                int pos = x + y * width;
                while (x <= ex)
                {
                    // A pixel outside every nucleus keeps its cell label after the subtraction and
                    // so stays in patch i.
                    if(celllabels[pos] != i)
                    {
                        sbpatch[p] = 0;
                    }
                    x++;
                    pos++;
                    p++;
                }
            }
            patch = ImageOperations.Padding(patch, patch.getWidth() + 2, patch.getHeight() + 2, 0);
            images.add(patch);
            sbpatch = null;
            patch = null;
        }
        return images;
    }
    
    private BasicMeasures basic = new BasicMeasures();
    private DZMfeatures dzm = new DZMfeatures();
    private Haralick haralick = new Haralick();
    private LocalBinaryPattern lbp = new LocalBinaryPattern();
    private PatternSpectrum ps = new PatternSpectrum();
    private SZMfeatures szm = new SZMfeatures();
    private ShapeIndexesComputer sic = new ShapeIndexesComputer();
    /**
     * Builds a table with one row per labeled object: bounding box, centroid, area, intensity
     * moments, eleven intensity ranks, then the pattern spectrum, LBP, Haralick, SZM and DZM
     * blocks, and shape indexes only when nuclei is true. Row nb-1 describes label nb, so the
     * image list must follow label order.
     */
    private FichierTabule ComputeFeatures(UnionFindCcl ccl, List<BufferedImage> images, boolean nuclei, int nbCPU)
    {
        int[] minx = ccl.minx();
        int[] maxx = ccl.maxx();
        int[] miny = ccl.miny();
        int[] maxy = ccl.maxy();
        int nbPS = ps.Features().length;
        int nbLBP = lbp.Features().length;
        int nbHaralick = haralick.Features().length;
        int nbSZM = szm.Features().length;
        int nbDZM = dzm.Features().length;
        int nbSI = sic.Features().length;
        // The 23 fixed columns come first; for example, descriptor counts 7, 10, 13, 11 and 11
        // give 75 columns, plus the shape index count when nuclei is true.
        int[] types = new int[23 + nbPS + nbLBP + nbHaralick + nbSZM + nbDZM + ((nuclei) ? nbSI : 0)];
        Arrays.fill(types, FichierTabule.DOUBLE);
        // Label, box corners, Surface and the rank columns are integers; centroids, moments and
        // all descriptor outputs stay doubles.
        Arrays.fill(types, 0, 5, FichierTabule.INTEGER);
        types[7] = FichierTabule.INTEGER;
        Arrays.fill(types, 12, 23, FichierTabule.INTEGER);
        FichierTabule features = new FichierTabule(ccl.ConnectedComponentsNumber(), types, "");
        features.setColumnName(0, "Label");
        features.setColumnName(1, "MinX");
        features.setColumnName(2, "MinY");
        features.setColumnName(3, "MaxX");
        features.setColumnName(4, "MaxY");
        features.setColumnName(5, "CentroidX");
        features.setColumnName(6, "CentroidY");
        features.setColumnName(7, "Surface");
        features.setColumnName(8, "MeanIntensity");
        features.setColumnName(9, "VarianceIntensity");
        features.setColumnName(10, "SkewnessIntensity");
        features.setColumnName(11, "KurtosisIntensity");
        features.setColumnName(12, "Rank01");
        features.setColumnName(13, "Rank02.5");
        features.setColumnName(14, "Rank05");
        features.setColumnName(15, "Rank10");
        features.setColumnName(16, "Rank25");
        features.setColumnName(17, "Rank50");
        features.setColumnName(18, "Rank75");
        features.setColumnName(19, "Rank90");
        features.setColumnName(20, "Rank95");
        features.setColumnName(21, "Rank97.5");
        features.setColumnName(22, "Rank99");
        // pos tracks where the next descriptor block starts and is reset to 23 for every object
        // further down.
        int pos = 23;
        String[] names = ps.FeaturesNames();
        for (int i = 0; i < nbPS; i++)
        {
            features.setColumnName(pos + i, names[i]);
        }
        pos += nbPS;
        names = lbp.FeaturesNames();
        for (int i = 0; i < nbLBP; i++)
        {
            features.setColumnName(pos + i, names[i]);
        }
        pos += nbLBP;
        names = haralick.FeaturesNames();
        for (int i = 0; i < nbHaralick; i++)
        {
            features.setColumnName(pos + i, names[i]);
        }
        pos += nbHaralick;
        names = szm.FeaturesNames();
        for (int i = 0; i < nbSZM; i++)
        {
            features.setColumnName(pos + i, names[i]);
        }
        pos += nbSZM;
        names = dzm.FeaturesNames();
        for (int i = 0; i < nbDZM; i++)
        {
            features.setColumnName(pos + i, names[i]);
        }
        // SHAPE INDEXES
        if(nuclei)
        {
            pos += nbDZM;
            names = sic.FeaturesNames();
            for (int i = 0; i < nbSI; i++)
            {
                features.setColumnName(pos + i, names[i]);
            }
        }
        // nb starts at 1 because labels start at 1; it is advanced on every path, including the
        // error handlers, so the rows stay aligned with the labels.
        int nb = 1;
        for (Iterator<BufferedImage> iter = images.iterator(); iter.hasNext();)
        {
            try
            {
                BufferedImage image = iter.next();
                // Label and bounding box are written before any check, so an object whose patch is
                // all zero still has an identified row.
                features.setValue(nb - 1, 0, nb);
                features.setValue(nb - 1, 1, minx[nb]);
                features.setValue(nb - 1, 2, miny[nb]);
                features.setValue(nb - 1, 3, maxx[nb]);
                features.setValue(nb - 1, 4, maxy[nb]);
                if(ImageTools.isBlack(image))
                {
                    ++nb;
                    continue;
                }
                // Shape - basic
                basic.Compute(image, true);
                // The centroid is computed inside the patch and shifted by the bounding-box
                // origin; it ignores the one-pixel grow and the padding that the patch builders
                // add.
                features.setValue(nb - 1, 5, minx[nb] + basic.Centroid.X);
                features.setValue(nb - 1, 6, miny[nb] + basic.Centroid.Y);
                // Intensity - statistical moments
                IF.Moments(image, 0);
                features.setValue(nb - 1, 7, (int) IF.Size());
                features.setValue(nb - 1, 8, IF.Average());
                features.setValue(nb - 1, 9, IF.Variance());
                features.setValue(nb - 1, 10, IF.Skewness());
                features.setValue(nb - 1, 11, IF.Kurtosis());
                // if no pixels/size enough, no texture extraction possible
                if(((int) IF.Size()) < 53)
                {
                    ++nb;
                    continue;
                }
                // Objects under 53 pixels keep only the columns written so far; ranks and every
                // descriptor block are left unset.
                IF.Ranks(image, 0);
                features.setValue(nb - 1, 12, (int) IF.Rank01());
                features.setValue(nb - 1, 13, (int) IF.Rank025());
                features.setValue(nb - 1, 14, (int) IF.Rank05());
                features.setValue(nb - 1, 15, (int) IF.Rank10());
                features.setValue(nb - 1, 16, (int) IF.Rank25());
                features.setValue(nb - 1, 17, (int) IF.Rank50());
                features.setValue(nb - 1, 18, (int) IF.Rank75());
                features.setValue(nb - 1, 19, (int) IF.Rank90());
                features.setValue(nb - 1, 20, (int) IF.Rank95());
                features.setValue(nb - 1, 21, (int) IF.Rank975());
                features.setValue(nb - 1, 22, (int) IF.Rank99());
                // Resetting pos is needed because the previous object advanced it past the DZM
                // block.
                pos = 23;
                ps.Compute(image, null, ps.ForbiddenValue(), nbCPU);
                double[] feat = ps.Features();
                for (int i = 0; i < feat.length; i++)
                {
                    features.setValue(nb - 1, pos + i, feat[i]);
                }
                pos += nbPS;
                lbp.Compute(image, null, lbp.ForbiddenValue(), nbCPU);
                feat = lbp.Features();
                for (int i = 0; i < feat.length; i++)
                {
                    features.setValue(nb - 1, pos + i, feat[i]);
                }
                pos += nbLBP;
                // The cast picks the overload that takes an image as its second argument, since a
                // bare null would be ambiguous.
                haralick.Compute(image, (BufferedImage)null, haralick.ForbiddenValue(), nbCPU);
                feat = haralick.Features();
                for (int i = 0; i < feat.length; i++)
                {
                    features.setValue(nb - 1, pos + i, feat[i]);
                }
                pos += nbHaralick;
                szm.Compute(image, null, szm.ForbiddenValue(), nbCPU);
                feat = szm.Features();
                for (int i = 0; i < feat.length; i++)
                {
                    features.setValue(nb - 1, pos + i, feat[i]);
                }
                pos += nbSZM;
                dzm.Compute(image, null, dzm.ForbiddenValue(), nbCPU);
                feat = dzm.Features();
                for (int i = 0; i < feat.length; i++)
                {
                    features.setValue(nb - 1, pos + i, feat[i]);
                }
                // SHAPE INDEXES
                if(nuclei)
                {
                    // The shape index block starts after the DZM columns and is computed only for
                    // nuclei, matching the column layout above.
                    pos += nbDZM;
                    sic.Compute(image, null, sic.ForbiddenValue(), nbCPU);
                    feat = sic.Features();
                    for (int i = 0; i < feat.length; i++)
                    {
                        features.setValue(nb - 1, pos + i, feat[i]);
                    }
                }
                ++nb;
            }
            catch(Exception e)
            {
                // A failure on one object is logged and skipped; if the log itself cannot be
                // written, the process exits with status 1.
                try
                {
                    e.printStackTrace();
                    log.addNewException(e, "Failed to characterize nucleus/cell/ring " + nb);
                    ++nb;
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                    // A log failure inside the handler exits the program with a failure status.
                    System.err.println("Log file not accessible, must not occur => Abort!");
                    System.exit(1);
                }
            }
            catch(Error e)
            {
                try
                {
                    e.printStackTrace();
                    log.addNewError(e, "Failed to characterize nucleus/cell/ring " + nb);
                    ++nb;
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                    System.err.println("Log file not accessible, must not occur => Abort!");
                    System.exit(1);
                }
            }
        }
        return features;
    }
    
    /**
     * Writes "Count.txt" in segmentationdir with one row per input image, holding the image name
     * and the largest label in its "<name> - Nuclei Basins.tif", or 0 when that file is absent.
     */
    private void NucleiCount(String inputdir, String segmentationdir, int nbCPU) throws Exception
    {
        log.StartNewLog(this, "./");
        log.addComment(Copyright);
        System.out.println(Copyright);
        File[] images = new File(inputdir).listFiles((dir, name) ->
        {
            return name.charAt(0) != '.'
                    && name.endsWith(".tif");
        });
        Arrays.sort(images);
        System.out.print(images.length + " image(s) found.");
        int[] types = new int[]{FichierTabule.STRING, FichierTabule.INTEGER};
        FichierTabule count = new FichierTabule(images.length, types, "");
        count.setColumnName(0, "Name");
        count.setColumnName(1, "Count");
        for (int im = 0; im < images.length; im++)
        {
            try
            {
                String imname = images[im].getName();
                String name = imname.substring(0, imname.indexOf(".tif"));
                count.setValue(im, 0, name);
                File file = new File(segmentationdir + "/" + name + " - Nuclei Basins.tif");
                if(file.exists())
                {
                    BufferedImage nucseg = ImageIO.Read(segmentationdir + "/" + name + " - Nuclei Basins.tif");
                    // The largest label equals the nucleus count only when labels run from 1 with
                    // no gaps.
                    count.setValue(im, 1, (int) IF.Maximum(nucseg));
                    nucseg = null;
                }
                else
                {
                    count.setValue(im, 1, 0);
                }
                name = null;
                imname = null;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                log.addNewException(ex, "Cannot cound nuclei in image " + images[im].getAbsolutePath());
            }
            catch(Error e)
            {
                e.printStackTrace();
                log.addNewError(e, "Cannot cound nuclei in image " + images[im].getAbsolutePath());
            }
        }
        // Rows whose processing threw keep whatever values were set before the failure.
        count.Write(segmentationdir + "/Count.txt", false);
        count.Kill();
        count = null;
        System.out.println("Nuclei count done. " + Copyright);
        log.Stop();
    }
    
    /**
     * Deletes the fixed-name intermediate files from nuclear segmentation and renames the two kept
     * results with the image name, so the next image cannot overwrite them.
     */
    private void Rename(String name, String output)
    {
        File f = new File(output + "/Intermediate - WhiteTopHat.png");
        if(f.exists())
        {
            f.delete();
        }
        f = null;
        f = new File(output + "/Intermediate - AreaOpening.png");
        if(f.exists())
        {
            f.delete();
        }
        f = null;
        f = new File(output + "/Intermediate - UltimateEroded.png");
        if(f.exists())
        {
            f.delete();
        }
        f = null;
        f = new File(output + "/Watershed - Markers.png");
        if(f.exists())
        {
            f.delete();
        }
        f = null;
        f = new File(output + "/Segmentation - ROI.png");
        if(f.exists())
        {
            f.delete();
        }
        f = null;
        f = new File(output + "/Segmentation - Full Color.png");
        if(f.exists())
        {
            // The color overlay is kept as "<name> - Nuclei Segmentation.png".
            f.renameTo(new File(output + "/" + name + " - Nuclei Segmentation.png"));
        }
        f = null;
        f = new File(output + "/Watershed - Basins.tif");
        if(f.exists())
        {
            // Segment looks for the basins under this new name, so the two names must stay
            // identical.
            f.renameTo(new File(output + "/" + name + " - Nuclei Basins.tif"));
        }
        f = null;
    }
}
