/*
 * Builds neural-network training sets from folders of microscopy images. Each public method lists
 * and sorts image files, pairs originals with marker, mask, label or annotation images by file
 * name or by sorted index, and writes 2D patches, 3D sub-stacks or whole-image target maps. These
 * go into class folders or into matching Inputs/ and Outputs/ folders. Patches are centred on
 * marked pixels, on object bounding boxes or on a regular grid, and some methods add shift, flip
 * and rotation copies. The instance owns one set of tools built in the constructor, above all a
 * connected-component labeler whose labels, sizes and boxes are read right after each Label call;
 * a later Label call replaces them, so calls on one instance must not interleave. Three private
 * helpers serve the public methods: a rotation writer for HE and augmentation patches, a label
 * lookup-table builder for HE classes, and a separation finder used by HMS.
 */
package softwares;

import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import dv.DV;
import dv.DvIO;
import dv.DvNew;
import dv.DvOperations;

import filesAndFolders.FileFilters;
import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;
import images.ImageTransformations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;

import mathematics.Maths;
import mathematics.functions.Sigmoid;

import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;

import morphology.Dilate;
import morphology.Erode;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.geodesic.UnderBuild;
import morphology.segmentation.Skiz;

import processing.filters.DynamicExpansion;
import processing.filters.Gaussian;
import processing.filters.Invert;
import processing.filters.Median;

import stacks.StackIO;
import stacks.StackNew;
import stacks.StackOperations;
import stacks.StackTools;

import utils.memory.Allocator;
import utils.strings.IntGenerator;
import utils.strings.StringToolsImageDV;

/**
 * Groups the generators. Each public method is a self-contained run that reads folders, prints
 * counts and writes files; only CountPositiveVolumes and UnMiscImagestoLabels return a value.
 */
public class GenerateNNtraining {

    /**
     * Allocator (singleton).
     */
    private final Allocator allocator;

    /**
     * Morphological filter.
     */
    private final Dilate dilate;

    /**
     * Morphological filter.
     */
    private final Erode erode;

    /**
     * Structuring element.
     */
    private final StructuringElement sedisk1;

    /**
     * Structuring element.
     */
    private final StructuringElement sesquare2;

    /**
     * Structuring element.
     */
    private final StructuringElement sem2;

    /**
     * Array features.
     */
    private final ArrayFeatures AF;

    /**
     * Distance map computer.
     */
    private final DistanceMapComputer dmc;

    /**
     * Dynamic expansion tool.
     */
    private final DynamicExpansion dynexp;

    /**
     * Image features.
     */
    private final ImageFeatures IF;

    /**
     * FillHole tool.
     */
    private final FillHole fh;

    /**
     * Skiz segmentation tool.
     */
    private final Skiz skiz;

    /**
     * Underbuild tool.
     */
    private final UnderBuild ub;

    /**
     * Invert filter.
     */
    private final Invert invert;

    /**
     * Connected components labeling tool.
     */
    private final UnionFindCcl ufccl;

    /**
     * Constructor of GenerateNNtraining class.
     */
    public GenerateNNtraining() {
        // Allocator
        allocator = Allocator.Instance();
        // The tools are built once here and reused by the methods of this instance; dilate
        // thickens HE annotations before they are matched to nuclei.
        dilate = new Dilate();
        erode = new Erode();
        // SEs
        sedisk1 = new StructuringElement(1, StructuringElement.DISK);
        // sesquare2 is the square element given to dilate in GenerateFromHE; sem2 is the element
        // handed to skiz and to the distance map computer in the label, HMS and UnMisc methods.
        sesquare2 = new StructuringElement(2, StructuringElement.SQUARE);
        sem2 = new StructuringElement(2, StructuringElement.MONTANARI);
        // Array features
        AF = new ArrayFeatures();
        // dmc computes the distance maps written by the label methods and used by HMS to rescale
        // DAPI backgrounds; getMontanariMap1D is read right after each compute call.
        dmc = new DistanceMapComputer();
        dynexp = new DynamicExpansion();
        fh = new FillHole();
        IF = new ImageFeatures();
        skiz = new Skiz();
        ub = new UnderBuild();
        invert = new Invert();
        // ufccl is the shared labeler: Labels1D, Sizes, ConnectedComponentsNumber and the box
        // arrays describe the most recent Label call, and callers run ComputeBoundingBoxes before
        // reading minx, miny, maxx and maxy.
        ufccl = new UnionFindCcl();
    }

    /**
     * Generate EM 2D input data from 2D images + markers.
     *
     * @param originalsdir example: ".../01_Original_Images/"
     * @param markersdir example: ".../02_Markers/"
     * @param windowsize example: windowsize = 80
     * @param shakersize example: shakersize = 25
     * @param estimate example: estimate = false.
     * @param resultdir example: ".../NN_01/"
     */
    public void Generate2DfromEM(String originalsdir,
            String markersdir,
            int windowsize,
            int shakersize,
            boolean estimate,
            String resultdir) {

        // Results directories.
        File resred;
        // red/ and blue/ are created up front, and mkdirs also creates any missing parents of
        // resultdir; they are the two class targets chosen for each marked pixel below.
        resred = new File(resultdir + "/red/");
        if (!resred.exists()) {
            resred.mkdirs();
        }
        File resblue;
        resblue = new File(resultdir + "/blue/");
        if (!resblue.exists()) {
            resblue.mkdirs();
        }

        // Things to open.
        BufferedImage image, marker;
        byte[] bb;

        // Process.
        int x, y, xx, yy;
        int pos;
        int width, height;
        // ws is half the window, rounded down: windowsize 80 gives 40, and 81 also gives 40. The
        // scan keeps ws pixels away from every edge, so a window centred on a marked pixel fits
        // inside the image.
        int ws = windowsize >> 1;
        int endx, endy;
        int nbred = 0, nbblue = 0;
        File res = null;
        String name;
        String respath;
        // Markers are processed in listing order. If markersdir is not a readable directory,
        // listFiles returns null and the loop throws NullPointerException before any marker is
        // read.
        File[] markers = new File(markersdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        for (File marker1 : markers) {
            try {
                // The original is looked up in originalsdir by the marker's exact file name. An
                // IOException from either read is caught at the end of the body and printed, and
                // the next marker is tried.
                image = ImageIO.Read(originalsdir + "/" + marker1.getName());
                marker = ImageIO.Read(marker1);
                // bb is the marker's raw interleaved byte buffer. The cast throws
                // ClassCastException for rasters not backed by bytes, and the IOException handler
                // does not catch it.
                bb = ((DataBufferByte) marker.getRaster().getDataBuffer()).getData();
                width = marker.getWidth();
                height = marker.getHeight();
                // Example: width 512 and ws 40 give endx 472, so x runs from 40 to 471 and pixels
                // in the outer 40 columns are never classified.
                endx = width - ws;
                endy = height - ws;
                // name is the marker file name without its extension and prefixes the result
                // paths.
                name = StringToolsImageDV.DeleteExtension(marker1.getName());
                // Depending on the image type.
                switch (marker.getType()) {
                    // In TYPE_3BYTE_BGR each pixel is three bytes in blue, green, red order, so
                    // bb[pos] is blue and bb[pos + 2] is red; green is not read.
                    case BufferedImage.TYPE_3BYTE_BGR:
                        // For each pixel of the image.
                        for (y = ws; y < endy; y++) {
                            // The assignment inside resets x to ws at the start of each row. With
                            // width 512 and ws 40, row 40 starts at byte (40*512 + 40)*3 = 61560.
                            pos = (y * width + (x = ws)) * 3;
                            while (x < endx) {
                                // Pixels whose blue and red bytes are equal, such as black, white
                                // or grey, count as unmarked and are passed over.
                                if (bb[pos] != bb[pos + 2]) {
                                    // Java bytes are signed, so -1 is 255: pure blue is blue 255
                                    // with red 0, and pure red is the reverse.
                                    if ((bb[pos] == -1) && (bb[pos + 2] == 0)) {
                                        // Blue (#0000FF) cell.
                                        res = resblue;
                                        nbblue++;
                                    } else if ((bb[pos + 2] == -1) && (bb[pos] == 0)) {
                                        // Red (#FF0000) cell.
                                        res = resred;
                                        nbred++;
                                    } else {
                                        System.err.println((bb[pos] & 0xFF) + " vs " + (bb[pos + 2] & 0xFF));
                                        System.err.println(x + " x " + y);
                                        // Any other colour with unequal blue and red ends the
                                        // whole run, because IllegalStateException escapes the
                                        // per-marker IOException handler; the two printed lines
                                        // give the values and the pixel position.
                                        throw new IllegalStateException("Must not occur.");
                                    }
                                    // With estimate true the method only counts red and blue
                                    // pixels over all markers.
                                    if (!estimate) {
                                        respath = res.getAbsolutePath() + "/" + name;
                                        for (yy = -shakersize; yy <= shakersize; yy++) {
                                            for (xx = -shakersize; xx <= shakersize; xx++) {

                                            }
                                        }
                                    }
                                }
                                x++;
                                pos += 3;
                            }
                        }
                        break;
                    // TYPE_4BYTE_ABGR stores alpha, blue, green, red, so blue sits at pos + 1, red
                    // at pos + 3, and the stride is four bytes.
                    case BufferedImage.TYPE_4BYTE_ABGR:
                        // For each pixel of the image.
                        for (y = ws; y < endy; y++) {
                            pos = (y * width + (x = ws)) * 4;
                            while (x < endx) {
                                // Same rule as the three-byte case with shifted offsets; alpha is
                                // not read, so transparency has no effect on the class.
                                if (bb[pos + 1] != bb[pos + 3]) {
                                    if ((bb[pos + 1] == -1) && (bb[pos + 3] == 0)) {
                                        // Blue (#0000FF) cell.
                                        res = resblue;
                                        nbblue++;
                                    } else if ((bb[pos + 3] == -1) && (bb[pos + 1] == 0)) {
                                        // Red (#FF0000) cell.
                                        res = resred;
                                        nbred++;
                                    } else {
                                        System.err.println((bb[pos + 1] & 0xFF) + " vs " + (bb[pos + 3] & 0xFF));
                                        System.err.println(x + " x " + y);
                                        throw new IllegalStateException("Must not occur.");
                                    }
                                    if (!estimate) {
                                        respath = res.getAbsolutePath() + "/" + name;
                                        for (yy = -shakersize; yy <= shakersize; yy++) {
                                            for (xx = -shakersize; xx <= shakersize; xx++) {

                                            }
                                        }
                                    }
                                }
                                x++;
                                pos += 4;
                            }
                        }
                        break;
                    default:
                        // Marker types other than these two colour layouts end the run with
                        // UnsupportedOperationException.
                        throw new UnsupportedOperationException("Image type not supported.");
                }
                name = null;
                marker = null;
                image = null;
                bb = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The printed totals are summed over all markers and count every red or blue pixel inside
        // the scanned area, not objects.
        System.out.println("red = " + nbred + ", blue = " + nbblue);
    }

    /**
     * Generate 2D input data from 2D images + markers.
     *
     * @param originalsdir example: ".../01_Original_Images/"
     * @param markersdir example: ".../02_Markers/"
     * @param redvalue example: redvalue = 0
     * @param bluevalue example: bluevalue = 1
     * @param windowsize example: windowsize = 80
     * @param shakersize example: shakersize = 25
     * @param estimate example: estimate = false.
     * @param resultdir example: ".../NN_01/"
     */
    public void Generate2DFromAmira(String originalsdir,
            String markersdir,
            int redvalue,
            int bluevalue,
            int windowsize,
            int shakersize,
            boolean estimate,
            String resultdir) {

        // Results directories.
        File resred;
        // Both class folders are created even in estimate mode.
        resred = new File(resultdir + "/red/");
        if (!resred.exists()) {
            resred.mkdirs();
        }
        File resblue;
        resblue = new File(resultdir + "/blue/");
        if (!resblue.exists()) {
            resblue.mkdirs();
        }

        // Things to open.
        BufferedImage image, marker;
        byte[] bb;

        // Process.
        int x, y, xx, yy;
        int pos;
        int width, height;
        // As in the EM version, ws is half of windowsize, rounded down, and sets the border that
        // the scan leaves untouched.
        int ws = windowsize >> 1;
        int endx, endy;
        int nbred = 0, nbblue = 0;
        File res = null;
        String name;
        String respath;
        File[] markers = new File(markersdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        for (File marker1 : markers) {
            try {
                // image is cleared at the start of each marker, so an estimate run never keeps an
                // earlier original.
                image = null;
                if (!estimate) {
                    // The original's file name is the marker's with "---012.Labels" replaced by "
                    // - ". It is read only when not estimating, so estimate runs need no originals
                    // folder content.
                    image = ImageIO.Read(originalsdir + "/" + marker1.getName().replace("---012.Labels", " - "));
                }
                marker = ImageIO.Read(marker1);
                // bb is read one byte per pixel, at index y*width + x, by the scan below.
                bb = ((DataBufferByte) marker.getRaster().getDataBuffer()).getData();
                width = marker.getWidth();
                height = marker.getHeight();
                endx = width - ws;
                endy = height - ws;
                name = StringToolsImageDV.DeleteExtension(marker1.getName());
                // Depending on the image type.
                switch (marker.getType()) {
                    // Only 8-bit grey and indexed markers are accepted; any other type throws an
                    // uncaught UnsupportedOperationException and ends the run.
                    case BufferedImage.TYPE_BYTE_GRAY:
                        break;
                    case BufferedImage.TYPE_BYTE_INDEXED:
                        marker = ImageConverter.Universal(marker, BufferedImage.TYPE_BYTE_GRAY);
                        break;
                    default:
                        throw new UnsupportedOperationException("Image type not supported.");
                }
                // For each pixel of the image.
                for (y = ws; y < endy; y++) {
                    pos = y * width + (x = ws);
                    while (x < endx) {
                        // Zero is background. The byte is masked with 0xFF so that values 128 to
                        // 255 compare correctly with bluevalue and redvalue. bluevalue is tested
                        // first, so if both values are equal every such pixel counts as blue.
                        if (bb[pos] != 0) {
                            if ((bb[pos] & 0xFF) == bluevalue) {
                                // Blue (#0000FF) cell.
                                res = resblue;
                                nbblue++;
                            } else if ((bb[pos] & 0xFF) == redvalue) {
                                // Red (#FF0000) cell.
                                res = resred;
                                nbred++;
                            } else {
                                System.err.println((bb[pos] & 0xFF));
                                System.err.println(x + " x " + y);
                                // A nonzero value that matches neither class ends the whole run
                                // after its value and position are printed.
                                throw new IllegalStateException("Must not occur.");
                            }
                            if (!estimate) {
                                respath = res.getAbsolutePath() + "/" + name;
                                for (yy = -shakersize; yy <= shakersize; yy++) {
                                    for (xx = -shakersize; xx <= shakersize; xx++) {

                                    }
                                }
                            }
                        }
                        x++;
                        pos++;
                    }
                }
                name = null;
                marker = null;
                image = null;
                bb = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Totals are summed over all markers and count pixels, not objects.
        System.out.println("red = " + nbred + ", blue = " + nbblue);
    }

    /**
     * Writes the 90, 180 and 270 degrees rotations of a 2D patch.
     *
     * @param patch The patch to rotate.
     * @param name The path prefix of the written files.
     * @throws java.io.IOException
     */
    private void Rotate2D(BufferedImage patch, String name) throws IOException {
        // 3 rotations.
        BufferedImage sub90 = ImageTransformations.Rotate90(patch);
        // Each rotation is computed from patch itself, so the three results are 90, 180 and 270
        // degrees from the same start rather than built one on another.
        BufferedImage sub180 = ImageTransformations.Rotate180(patch);
        BufferedImage sub270 = ImageTransformations.Rotate270(patch);
        // Write.
        ImageIO.Write(sub90, name + "_r90.png", ImageIO.PNG);
        // Files are named with _r90, _r180 and _r270 after the given prefix. Callers write the
        // _r00 copy themselves, so each call completes four orientations.
        ImageIO.Write(sub180, name + "_r180.png", ImageIO.PNG);
        ImageIO.Write(sub270, name + "_r270.png", ImageIO.PNG);
        sub270 = null;
        sub180 = null;
        sub90 = null;
    }

    /**
     * Generate 3D input data from 3D stack images + markers.
     *
     * WARNING SLOW and HEAVY PROCESS.
     *
     * @param originalsdir example: ".../01_Original_Images/"
     * @param markersdir example: ".../02_Markers/"
     * @param class0value example: class0value = 0
     * @param class1value example: class1value = 1
     * @param windowsize example: windowsize = 80
     * @param simulate example: simulate = true.
     * @param start example: start = 1
     * @param end example: end = Integer.MAX_VALUE
     * @param resultdir example: ".../NN_01/"
     */
    public void Generate3DFromAmira(String originalsdir,
            String markersdir,
            int class0value,
            int class1value,
            int windowsize,
            boolean simulate,
            int start,
            int end,
            String resultdir) {

        // Results directories.
        File resclass0 = simulate ? null : new File(resultdir + "/Class0/");
        // In simulate mode no folder is made and resclass0 and resclass1 stay null. They are
        // dereferenced only inside the !simulate branch, so a simulate run writes nothing.
        if (!simulate && !resclass0.exists()) {
            resclass0.mkdirs();
        }
        File resclass1 = simulate ? null : new File(resultdir + "/Class1/");
        if (!simulate && !resclass1.exists()) {
            resclass1.mkdirs();
        }

        // Declarations.
        BufferedImage[] stack; // The size of the 3D local stacks. 
        BufferedImage[] imseq; // The associated stack of the original image (prepared only if stuff to write)
        BufferedImage marker;
        byte[] bb;

        // Process.
        int x, y;
        int pos;
        int width, height;
        int ws = windowsize >> 1;
        int endx, endy;
        int nbclass0 = 0, nbclass1 = 0, nbothers = 0;
        File res = null;
        String name;
        String respath;
        // stack is one windowsize-cubed grey buffer. SubStackWHD refills it for every written
        // pixel and it is then written out, so its contents never outlive one write.
        stack = StackNew.New(windowsize, windowsize, windowsize, BufferedImage.TYPE_BYTE_GRAY);
        imseq = null;
        StringBuilder sb = new StringBuilder(1000);

        // Originals and markers are sorted by name so that index m addresses the same slice in
        // both lists. The check below enforces equal counts only, not matching names.
        File[] originals = new File(originalsdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        Arrays.sort(originals);
        // stackfiles holds the windowsize original slice files around the current marker slice.
        File[] stackfiles = new File[windowsize];

        File[] markers = new File(markersdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        Arrays.sort(markers);

        if (markers.length != originals.length) {
            throw new IllegalArgumentException("markers.length != originals.length");
        }

        // Only slices with a full window on both sides are used. Example: 100 slices, windowsize
        // 80, start 1 and end Integer.MAX_VALUE give from 40 and to 60, so markers 40 to 59 are
        // read, and m = 59 uses originals 19 to 98.
        int from = Math.max(ws, start);
        int to = Math.min(markers.length - ws, end);

        for (int m = from; m < to; m++) {
            try {
                marker = ImageIO.Read(markers[m]);
                // An all-black marker slice has no labels. It is passed over before its buffer or
                // originals are touched and adds no line to the report.
                if (!ImageTools.isBlack(marker)) {

                    bb = ((DataBufferByte) marker.getRaster().getDataBuffer()).getData();
                    width = marker.getWidth();
                    height = marker.getHeight();
                    endx = width - ws;
                    endy = height - ws;
                    name = StringToolsImageDV.DeleteExtension(markers[m].getName());
                    // The window starts ws slices before m, so for an even windowsize the marker
                    // slice sits at depth ws inside the sub-stack.
                    System.arraycopy(originals, m - ws, stackfiles, 0, windowsize);
                    // Depending on the image type.
                    switch (marker.getType()) {
                        case BufferedImage.TYPE_BYTE_GRAY:
                            break;
                        case BufferedImage.TYPE_BYTE_INDEXED:
                            marker = ImageConverter.Universal(marker, BufferedImage.TYPE_BYTE_GRAY);
                            break;
                        default:
                            throw new UnsupportedOperationException("Image type not supported.");
                    }
                    // For each pixel of the image.
                    for (y = ws; y < endy; y++) {
                        pos = y * width + (x = ws);
                        while (x < endx) {
                            // class1value is tested before class0value, so if both are equal the
                            // pixel counts as class 1.
                            if (bb[pos] != 0) {
                                if ((bb[pos] & 0xFF) == class1value) {
                                    // Class 1.
                                    res = resclass1;
                                    nbclass1++;
                                } else if ((bb[pos] & 0xFF) == class0value) {
                                    // Class 0.
                                    res = resclass0;
                                    nbclass0++;
                                } else {
                                    // Other labels are only counted. x and pos are advanced here
                                    // because continue skips the increments at the bottom of the
                                    // loop; without them the loop would not advance.
                                    nbothers++;
                                    x++;
                                    pos++;
                                    continue;
                                }
                                if (!simulate) {
                                    // The originals of this window are read lazily, on the first
                                    // pixel that will be written, so a slice whose labels are all
                                    // "other" costs no stack read. Indexed slices are converted to
                                    // 8-bit grey to match the grey buffer stack.
                                    if (imseq == null) {
                                        imseq = StackIO.ReadImageSequence(stackfiles);
                                        for (int i = 0; i < imseq.length; i++) {
                                            if (imseq[i].getType() == BufferedImage.TYPE_BYTE_INDEXED) {
                                                imseq[i] = ImageConverter.Universal(imseq[i], BufferedImage.TYPE_BYTE_GRAY);
                                            }
                                        }
                                    }
                                    // The copied block's top-left corner is (x - ws, y - ws) and
                                    // its depth covers all windowsize slices of imseq, so the
                                    // labeled pixel is at its centre in x and y.
                                    StackNew.SubStackWHD(imseq, x - ws, y - ws, 0, windowsize, windowsize, windowsize, stack);
                                    // Create result directory if does not exist.
                                    respath = res.getAbsolutePath() + "/" + name + "_" + x + "x" + y + "/";
                                    // Each labeled pixel gets its own folder, named marker_XxY,
                                    // holding windowsize PNG slices; two markers with the same
                                    // base name and position would write into the same folder.
                                    File resfile = new File(respath);
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    // Write stack.
                                    StackIO.WriteImageSequence(stack, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    // Clean up.
                                    respath = null;
                                    resfile = null;
                                }
                            }
                            x++;
                            pos++;
                        }
                    }
                    // The report line for each marker shows the running totals reached so far,
                    // since the counters are never reset between markers.
                    sb.append(markers[m].getName()).append(": ");
                    sb.append("Class 0 = ").append(nbclass0).append(", Class 1 = ").append(nbclass1).append(", Others = ").append(nbothers);
                    sb.append("\n");
                    name = null;
                    marker = null;
                    bb = null;
                    // Clearing imseq makes the next marker read its own window of originals.
                    if (imseq != null) {
                        Arrays.fill(imseq, null);
                    }
                    imseq = null;
                }
            } catch (IOException ex) {
                // A read or write failure skips only the current marker.
                ex.printStackTrace();
            }
        }
        System.out.println(sb.toString());
        System.out.println("Total Class 0 = " + nbclass0);
        System.out.println("Total Class 1 = " + nbclass1);
        System.out.println("Total Others  = " + nbothers);
    }

    /**
     * Extract volumes from a volume to volume association.
     *
     * @param inputdir
     * @param outputdir
     * @param crop
     * @param volumesize
     * @param simulate
     * @param start
     * @param end
     * @param binarize
     * @param testpositive
     * @param prefix
     * @param resultdir
     */
    public void Generate3D_VolumeToVolume(String inputdir,
            String outputdir,
            int crop,
            int volumesize,
            boolean simulate,
            int start,
            int end,
            boolean binarize,
            boolean testpositive,
            String prefix,
            String resultdir) {

        // Results directories.
        File resinput = simulate ? null : new File(resultdir + "/Inputs/");
        // Inputs/ receives blocks cut from inputdir and Outputs/ the blocks at the same positions
        // from outputdir, under identical folder names.
        if (!simulate && !resinput.exists()) {
            resinput.mkdirs();
        }
        File resoutput = simulate ? null : new File(resultdir + "/Outputs/");
        if (!simulate && !resoutput.exists()) {
            resoutput.mkdirs();
        }

        // Declarations.
        BufferedImage[] stack; // The size of the 3D local stacks. 
        BufferedImage[] imin;
        BufferedImage[] imout;

        int width, height;
        int endx, endy;
        int nbvolumes = 0;
        // One volumesize-cubed buffer is reused for both the output block and the input block of
        // each position.
        stack = StackNew.New(volumesize, volumesize, volumesize, BufferedImage.TYPE_BYTE_GRAY);

        // Both folders are sorted by name and paired by index; only their counts are compared.
        File[] inputs = new File(inputdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        Arrays.sort(inputs);

        File[] outputs = new File(outputdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        Arrays.sort(outputs);

        if (inputs.length != outputs.length) {
            throw new IllegalArgumentException("inputs.length != outputs.length");
        }

        // Slices are taken in non-overlapping groups of volumesize. Example: 100 files, start 0,
        // end Integer.MAX_VALUE and volumesize 32 give groups starting at 0, 32 and 64, and slices
        // 96 to 99 are never used.
        int from = Math.max(0, start);
        int to = Math.min(end, inputs.length);

        for (int m = from; m + volumesize <= to; m += volumesize) {
            try {
                imin = StackIO.ReadImageSequence(Arrays.copyOfRange(inputs, m, m + volumesize));
                imout = StackIO.ReadImageSequence(Arrays.copyOfRange(outputs, m, m + volumesize));
                // Only the first slice of each group is compared, so the later slices are taken to
                // share its size and type.
                if (!ImageTools.areDimensionsAndTypeEqual(imin[0], imout[0])) {
                    throw new IllegalStateException("Images in and out have different types or dimensions.");
                }
                width = imin[0].getWidth();
                height = imin[0].getHeight();
                endx = width - crop;
                endy = height - crop;

                // x and y tile each slice in volumesize steps inside the crop border. Example:
                // width 512, crop 10 and volumesize 64 give endx 502 and x = 10, 74, ..., 394,
                // which is seven blocks per row.
                for (int y = crop; y + volumesize <= endy; y += volumesize) {
                    for (int x = crop; x + volumesize <= endx; x += volumesize) {
                        // The z value in the name is m, the index of the group's first slice in
                        // the sorted lists.
                        String name = prefix + "_x" + x + "_y" + y + "_z" + m;
                        // The output block is cut first, so the positive test below looks at the
                        // target, and the resulting mark is then shared with the input folder.
                        if (!simulate) {
                            // Copy
                            StackNew.SubStackWHD(imout, x, y, 0, volumesize, volumesize, volumesize, stack);
                            // With binarize, each slice of the copied output block is rewritten in
                            // place: nonzero voxels become 255 and zero stays 0, the
                            // condition-then-true-then-false use of Compare found across this
                            // class.
                            if (binarize) {
                                for (BufferedImage stack1 : stack) {
                                    ImageComparator.Compare(stack1, "!=", 0, 255, 0, stack1);
                                }
                            }
                            String add = "";
                            // A "+" suffix flags blocks whose output has any nonzero voxel; with
                            // testpositive false no suffix is ever added.
                            if (testpositive && !StackTools.isBlack(stack)) {
                                add = "+";
                            }
                            // Create result directory if does not exist.
                            String respath = resoutput.getAbsolutePath() + "/" + name + add;
                            File resfile = new File(respath);
                            if (!resfile.exists()) {
                                resfile.mkdirs();
                            }
                            // Write stack.
                            StackIO.WriteImageSequence(stack, resfile.getAbsolutePath(), "", ImageIO.PNG);
                            // Clean up.
                            respath = null;
                            // Next, the same position is cut from imin into stack. This overwrites
                            // the output block only after it was written; reversing the order
                            // would lose the output.
                            resfile = null;

                            // Copy
                            StackNew.SubStackWHD(imin, x, y, 0, volumesize, volumesize, volumesize, stack);
                            // Create result directory if does not exist.
                            respath = resinput.getAbsolutePath() + "/" + name + add;
                            resfile = new File(respath);
                            if (!resfile.exists()) {
                                resfile.mkdirs();
                            }
                            // Write stack.
                            StackIO.WriteImageSequence(stack, resfile.getAbsolutePath(), "", ImageIO.PNG);
                            // Clean up.
                            respath = null;
                            resfile = null;
                        }
                        name = null;
                        nbvolumes++;
                    }
                }
                Arrays.fill(imin, null);
                Arrays.fill(imout, null);
                imout = null;
                imin = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any error stops the whole run, not just this group.
                throw new IllegalStateException(ex);
            }
        }
        // Clean up.
        Arrays.fill(stack, null);
        stack = null;
        Arrays.fill(inputs, null);
        inputs = null;
        Arrays.fill(outputs, null);
        outputs = null;
        resoutput = null;
        resinput = null;
        System.out.println(nbvolumes + " volumes.");
    }

    /**
     * Generate EM input data from 2D images + markers.
     *
     * WARNING SLOW and HEAVY PROCESS.
     *
     * @param originalsdir example: ".../01_Original_Images/"
     * @param markersdir example: ".../02_Markers/"
     * @param windowsize example: windowsize = 80
     * @param resultdir example: ".../NN_01/"
     */
    public void Generate3DfromEM(String originalsdir,
            String markersdir,
            int windowsize,
            String resultdir) {

        // Results directories.
        File resred;
        // Both class folders are always created, because this method has no simulate mode.
        resred = new File(resultdir + "/red/");
        if (!resred.exists()) {
            resred.mkdirs();
        }
        File resblue;
        resblue = new File(resultdir + "/blue/");
        if (!resblue.exists()) {
            resblue.mkdirs();
        }

        // Declarations.
        BufferedImage[] stack; // The size of the 3D local stacks. 
        BufferedImage[] stackrot; // Another size of the 3D local stack to store the temporary rotations.
        BufferedImage[] imseq; // The associated stack of the original image
        BufferedImage marker;
        byte[] bb;

        // Process.
        int x, y;
        int pos;
        int width, height;
        int wr = windowsize >> 1; // Window radius
        int endx, endy;
        File resroot = null;
        File resfile = null;
        String name;

        File[] stackfiles = new File[windowsize];

        File[] originals = new File(originalsdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        Arrays.sort(originals);
        // The sorted original names let each marker find its slice index by file name, so a marker
        // must share its name with one original.
        List<String> orinames = new ArrayList(originals.length);
        for (y = 0; y < originals.length; y++) {
            orinames.add(originals[y].getName());
        }

        File[] markers = new File(markersdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        for (File marker1 : markers) {
            try {

                // posim is the position of the marker's name among the sorted originals.
                int posim = ListTools.PositionInList(orinames, marker1.getName());
                // The window needs wr slices before posim and windowsize - wr at and after it.
                // Example: 200 originals and windowsize 80 accept posim 40 to 159; any lower
                // value, negatives included, is skipped with a message.
                if (posim < wr || (originals.length - wr <= posim)) {
                    System.out.flush();
                    System.err.println("Marker image too close from the stack begining/end.");
                    System.err.flush();
                    continue;
                }
                marker = ImageIO.Read(marker1);
                bb = ((DataBufferByte) marker.getRaster().getDataBuffer()).getData();

                // For posim 159 this copies originals 119 to 198 into stackfiles.
                System.arraycopy(originals, posim - wr, stackfiles, 0, windowsize);
                // All windowsize originals are read for every marker that passes the position
                // test, before any of its pixels is checked.
                imseq = StackIO.ReadImageSequence(stackfiles);

                width = marker.getWidth();
                height = marker.getHeight();
                endx = width - wr;
                endy = height - wr;
                name = StringToolsImageDV.DeleteExtension(marker1.getName());
                // Depending on the image type.
                switch (marker.getType()) {
                    // The braces give each case its own scope. stack and stackrot are allocated
                    // per marker and emptied at the end of the case.
                    case BufferedImage.TYPE_3BYTE_BGR: {
                        stack = StackNew.New(windowsize, windowsize, windowsize, BufferedImage.TYPE_BYTE_GRAY);
                        stackrot = StackNew.New(windowsize, windowsize, windowsize, BufferedImage.TYPE_BYTE_GRAY);
                        // For each pixel of the image.
                        for (y = wr; y < endy; y++) {
                            pos = (y * width + (x = wr)) * 3;
                            while (x < endx) {
                                if (bb[pos] != bb[pos + 2]) {
                                    // Pure blue (blue byte 255, red 0) goes to blue/ and pure red
                                    // to red/. Any other pair with unequal blue and red aborts the
                                    // run after printing the values.
                                    if (((bb[pos] & 0xFF) == 255) && (bb[pos + 2] == 0)) {
                                        // Blue (#0000FF) cells.
                                        resroot = resblue;
                                    } else if (((bb[pos + 2] & 0xFF) == 255) && (bb[pos] == 0)) {
                                        // Red (#FF0000) cells.
                                        resroot = resred;
                                    } else {
                                        System.err.println((bb[pos] & 0xFF) + " vs " + (bb[pos + 2] & 0xFF));
                                        System.err.println(x + " x " + y);
                                        throw new IllegalStateException("Must not occur.");
                                    }
                                    // The folder name carries the marker name, the pixel's x and
                                    // y, and posim, which is its slice index among the originals.
                                    String resname = resroot.getAbsolutePath() + "/" + name + "_" + x + "x" + y + "x" + posim;
                                    StackNew.SubStackWHD(imseq, x - wr, y - wr, 0, windowsize, windowsize, windowsize, stack);
                                    // Create result directory if does not exist.
                                    resfile = new File(resname);
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    // Write stack (original).
                                    StackIO.WriteImageSequence(stack, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    // Write stack (rotations).
                                    StackOperations.RotateX090(stack, stackrot);
                                    // Each rotation reads the unrotated stack and overwrites
                                    // stackrot, so the nine results are independent quarter, half
                                    // and three-quarter turns about X, Y and Z. Together with the
                                    // original, ten folders are written per marked pixel.
                                    resfile = new File(resname + "_X090");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateX180(stack, stackrot);
                                    resfile = new File(resname + "_X180");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateX270(stack, stackrot);
                                    resfile = new File(resname + "_X270");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateY090(stack, stackrot);
                                    resfile = new File(resname + "_Y090");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateY180(stack, stackrot);
                                    resfile = new File(resname + "_Y180");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateY270(stack, stackrot);
                                    resfile = new File(resname + "_Y270");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateZ090(stack, stackrot);
                                    resfile = new File(resname + "_Z090");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateZ180(stack, stackrot);
                                    resfile = new File(resname + "_Z180");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateZ270(stack, stackrot);
                                    resfile = new File(resname + "_Z270");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    // Clean up
                                    resname = null;
                                }
                                x++;
                                pos += 3;
                            }
                        }
                        // Clean up
                        Arrays.fill(stack, null);
                        Arrays.fill(stackrot, null);
                        break;
                    }
                    // The ABGR case repeats the same steps with blue at pos + 1, red at pos + 3
                    // and a four-byte stride.
                    case BufferedImage.TYPE_4BYTE_ABGR: {
                        stack = StackNew.New(windowsize, windowsize, windowsize, BufferedImage.TYPE_BYTE_GRAY);
                        stackrot = StackNew.New(windowsize, windowsize, windowsize, BufferedImage.TYPE_BYTE_GRAY);
                        // For each pixel of the image.
                        for (y = wr; y < endy; y++) {
                            pos = (y * width + (x = wr)) * 4;
                            while (x < endx) {
                                if (bb[pos + 1] != bb[pos + 3]) {
                                    if (((bb[pos + 1] & 0xFF) == 255) && (bb[pos + 3] == 0)) {
                                        // Blue (#0000FF) cells.
                                        resroot = resblue;
                                    } else if (((bb[pos + 3] & 0xFF) == 255) && (bb[pos + 1] == 0)) {
                                        // Red (#FF0000) cells.
                                        resroot = resred;
                                    } else {
                                        System.err.println((bb[pos + 1] & 0xFF) + " vs " + (bb[pos + 3] & 0xFF));
                                        System.err.println(x + " x " + y);
                                        throw new IllegalStateException("Must not occur.");
                                    }
                                    String resname = resroot.getAbsolutePath() + "/" + name + "_" + x + "x" + y + "x" + posim;
                                    StackNew.SubStackWHD(imseq, x - wr, y - wr, 0, windowsize, windowsize, windowsize, stack);
                                    // Create result directory if does not exist.
                                    resfile = new File(resname);
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    // Write stack (original).
                                    StackIO.WriteImageSequence(stack, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    // Write stack (rotations).
                                    StackOperations.RotateX090(stack, stackrot);
                                    resfile = new File(resname + "_X090");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateX180(stack, stackrot);
                                    resfile = new File(resname + "_X180");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateX270(stack, stackrot);
                                    resfile = new File(resname + "_X270");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateY090(stack, stackrot);
                                    resfile = new File(resname + "_Y090");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateY180(stack, stackrot);
                                    resfile = new File(resname + "_Y180");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateY270(stack, stackrot);
                                    resfile = new File(resname + "_Y270");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateZ090(stack, stackrot);
                                    resfile = new File(resname + "_Z090");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateZ180(stack, stackrot);
                                    resfile = new File(resname + "_Z180");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    StackOperations.RotateZ270(stack, stackrot);
                                    resfile = new File(resname + "_Z270");
                                    if (!resfile.exists()) {
                                        resfile.mkdirs();
                                    }
                                    StackIO.WriteImageSequence(stackrot, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                    // Clean up
                                    resname = null;
                                }
                                x++;
                                pos += 4;
                            }
                        }
                        // Clean up
                        Arrays.fill(stack, null);
                        Arrays.fill(stackrot, null);
                        break;
                    }
                    default:
                        throw new UnsupportedOperationException("Image type not supported.");
                }
                // Clean up
                Arrays.fill(imseq, null);
                // The marker's references are dropped before the next marker; a marker that fails
                // to read skips straight to the catch.
                name = null;
                marker = null;
                bb = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Generate EM input data from 3D stack images + markers.
     *
     * WARNING SLOW and HEAVY PROCESS.
     *
     * @param originalsdir example: ".../01_Original_Images/"
     * @param markersdir example: ".../02_Markers/"
     * @param class0 example: class0 = 0
     * @param class1 example: class1 = 1
     * @param windowsize example: windowsize = 80
     * @param simulate example: simulate = true.
     * @param resultdir example: ".../NN_01/"
     */
    public void Generate3DfromEMbasic(String originalsdir,
            String markersdir,
            int class0,
            int class1,
            int windowsize,
            boolean simulate,
            String resultdir) {

        // Results directories.
        File resclass0 = simulate ? null : new File(resultdir + "/Class0/");
        // Class folders exist only when not simulating; in simulate mode the run only counts
        // labeled pixels.
        if (!simulate && !resclass0.exists()) {
            resclass0.mkdirs();
        }
        File resclass1 = simulate ? null : new File(resultdir + "/Class1/");
        if (!simulate && !resclass1.exists()) {
            resclass1.mkdirs();
        }

        // Declarations.
        BufferedImage[] stack; // The size of the 3D local stacks.
        BufferedImage marker;
        byte[] bb;

        // Process.
        int x, y;
        int pos;
        // Counters.
        int nbclass0 = 0, nbclass1 = 0, nbclassother = 0;
        int width, height;
        int wr = windowsize >> 1; // Window radius
        int endx, endy;
        File resroot = null;
        File resfile = null;
        String name;

        // stackfiles is refilled for each marker with the windowsize originals around the marker's
        // slice.
        File[] stackfiles = new File[windowsize];

        File[] originals = new File(originalsdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        Arrays.sort(originals);
        List<String> orinames = new ArrayList(originals.length);
        for (File original : originals) {
            orinames.add(original.getName());
        }

        File[] markers = new File(markersdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        for (File marker1 : markers) {
            try {

                int posim = ListTools.PositionInList(orinames, marker1.getName());
                // As in Generate3DfromEM, a marker whose name sits fewer than wr slices from
                // either end of the sorted originals is skipped with a message.
                if (posim < wr || (originals.length - wr <= posim)) {
                    System.out.flush();
                    System.err.println("Marker image too close from the stack begining/end.");
                    System.err.flush();
                    continue;
                }
                marker = ImageIO.Read(marker1);
                bb = ((DataBufferByte) marker.getRaster().getDataBuffer()).getData();

                System.arraycopy(originals, posim - wr, stackfiles, 0, windowsize);
                // In simulate mode no originals are read; imseq stays null and is used only inside
                // the !simulate branch.
                BufferedImage[] imseq = simulate ? null : StackIO.ReadImageSequence(stackfiles);

                width = marker.getWidth();
                height = marker.getHeight();
                endx = width - wr;
                endy = height - wr;
                name = StringToolsImageDV.DeleteExtension(marker1.getName());
                // Depending on the image type.
                switch (marker.getType()) {
                    // Only 8-bit grey markers are handled; indexed or colour markers throw an
                    // uncaught UnsupportedOperationException.
                    case BufferedImage.TYPE_BYTE_GRAY: {
                        stack = StackNew.New(windowsize, windowsize, windowsize, BufferedImage.TYPE_BYTE_GRAY);
                        // For each pixel of the image.
                        for (y = wr; y < endy; y++) {
                            pos = y * width + (x = wr);
                            while (x < endx) {
                                if (bb[pos] != 0) {
                                    // class0 is tested first here, the reverse of
                                    // Generate3DFromAmira, so when both values are equal the
                                    // pixels count as class 0.
                                    if ((bb[pos] & 0xFF) == class0) {
                                        // Class 0.
                                        resroot = resclass0;
                                        nbclass0++;
                                    } else if ((bb[pos] & 0xFF) == class1) {
                                        // Class 1.
                                        resroot = resclass1;
                                        nbclass1++;
                                    } else {
                                        // Other labels are counted and passed over, with x and pos
                                        // advanced by hand because continue bypasses the bottom of
                                        // the loop.
                                        nbclassother++;
                                        x++;
                                        pos++;
                                        continue;
                                    }
                                    if (!simulate) {
                                        // The folder name holds the marker name, the pixel's x and
                                        // y, and posim; the folder receives the windowsize slices
                                        // of the centred sub-stack.
                                        String resname = resroot.getAbsolutePath() + "/" + name + "_" + x + "x" + y + "x" + posim;
                                        StackNew.SubStackWHD(imseq, x - wr, y - wr, 0, windowsize, windowsize, windowsize, stack);
                                        // Create result directory if does not exist.
                                        resfile = new File(resname);
                                        if (!resfile.exists()) {
                                            resfile.mkdirs();
                                        }
                                        // Write stack.
                                        StackIO.WriteImageSequence(stack, resfile.getAbsolutePath(), "", ImageIO.PNG);
                                        // Clean up
                                        resname = null;
                                    }
                                }
                                x++;
                                pos++;
                            }
                        }
                        // Clean up
                        Arrays.fill(stack, null);
                        if (imseq != null) {
                            Arrays.fill(imseq, null);
                        }
                        name = null;
                        marker = null;
                        bb = null;
                        break;
                    }
                    default:
                        throw new UnsupportedOperationException("Image type not supported.");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The counts are pixel totals over all markers, whether or not anything was written.
        System.out.println("Class 0 = " + nbclass0);
        System.out.println("Class 1 = " + nbclass1);
        System.out.println("Others  = " + nbclassother);
    }

    /**
     * FilenameFilter to select images to process.
     */
    private final FilenameFilter ImagesMasks = (File dir, String name) -> (name.charAt(0) != '.'
            && !name.contains("DS_Store")
            && (name.endsWith("-Mask.png") || name.endsWith("-Mask.PNG")));

    /**
     * Generate 2D training patches from HE images + masks + annotations.
     *
     * WARNING SLOW and HEAVY PROCESS.
     *
     * @param srcdir example: ".../01_Original_Images/"
     * @param class1name example: class1name = "Class0"
     * @param class1labels example: class1labels = Arrays.asList(1)
     * @param class2name example: class2name = "Class1"
     * @param class2labels example: class2labels = Arrays.asList(2, 3)
     * @param windowsize example: windowsize = 80
     * @param shakersize example: shakersize = 25
     * @param shakerstep example: shakerstep = 4
     * @param estimate example: estimate = false.
     * @param resultdir example: ".../NN_01/"
     */
    public void GenerateFromHE(String srcdir,
            String class1name,
            List<Integer> class1labels,
            String class2name,
            List<Integer> class2labels,
            int windowsize,
            int shakersize,
            int shakerstep,
            boolean estimate,
            String resultdir) {

        // Results directories.
        File resclass1;
        // Class folders are named class1name and class2name and are created even in estimate mode.
        resclass1 = new File(resultdir + "/" + class1name + "/");
        if (!resclass1.exists()) {
            resclass1.mkdirs();
        }
        File resclass2;
        resclass2 = new File(resultdir + "/" + class2name + "/");
        if (!resclass2.exists()) {
            resclass2.mkdirs();
        }

        int[] classnum;

        // classnum maps an annotation grey value to 0, 1 or 2 (see BuildLut). Example: lists [1]
        // and [2, 3] give [0, 1, 2, 2].
        classnum = BuildLut(class1labels, class2labels);

        // Things to open.
        BufferedImage source;
        BufferedImage sub;
        int[] ibnuc;
        byte[] bbann;

        // Process.
        int xx, yy;
        int width, height;
        int ws = windowsize >> 1;
        long nbclass1 = 0, nbclass2 = 0;
        long nbcells = 0;
        String path;
        // Each subfolder of srcdir is scanned for -Mask.png files. For each mask, the annotation
        // and the original share its path, with "-Mask." replaced by "-Annotation." and "-Org."
        // respectively.
        File[] directories = new File(srcdir).listFiles(FileFilters.Directories);
        Arrays.sort(directories);
        for (File directorie : directories) {
            File[] images = new File(directorie.getAbsolutePath()).listFiles(ImagesMasks);
            Arrays.sort(images);
            for (File image : images) {
                try {
                    BufferedImage nuclei = ImageIO.Read(image.getAbsolutePath());
                    // Masks are converted to int-backed images so that ibnuc can be read as int[]
                    // whatever type was stored; any other type throws and ends the run.
                    switch (nuclei.getType()) {
                        case BufferedImage.TYPE_3BYTE_BGR:
                        case BufferedImage.TYPE_4BYTE_ABGR:
                            nuclei = ImageConverter.RGBtoInt(nuclei);
                            break;
                        case BufferedImage.TYPE_BYTE_GRAY:
                            nuclei = ImageConverter.ByteToInt(nuclei);
                            break;
                        case BufferedImage.TYPE_USHORT_GRAY:
                            nuclei = ImageConverter.ShortToInt(nuclei);
                            break;
                        default:
                            throw new IllegalArgumentException("Image type not supported. Must not occur!");
                    }
                    BufferedImage annotations = ImageIO.Read(image.getAbsolutePath().replace("-Mask.", "-Annotation."));
                    // Annotations are dilated before matching, so an annotation mark beside a
                    // nucleus rather than on it can still overlap that nucleus.
                    BufferedImage ann = dilate.Filter(annotations, sesquare2, 4);
                    source = ImageIO.Read(image.getAbsolutePath().replace("-Mask.", "-Org."));
                    ibnuc = ((DataBufferInt) nuclei.getRaster().getDataBuffer()).getData();
                    // bbann and ibnuc are read with the same pixel index, so the dilated
                    // annotation must hold one byte per pixel and match the mask's size.
                    bbann = ((DataBufferByte) ann.getRaster().getDataBuffer()).getData();
                    width = nuclei.getWidth();
                    height = nuclei.getHeight();
                    // "-Mask.png" and "-Mask.PNG" have the same length, so cutting nine characters
                    // strips either suffix.
                    String name = image.getName().substring(0, image.getName().length() - "-Mask.png".length());

                    // Compute labels.
                    ufccl.Label(nuclei, 0, true);
                    // Labels1D gives one component label per pixel, with 0 for background; the
                    // bounding boxes computed below come from this same labeling.
                    int[] labels = ufccl.Labels1D();
                    // Compute classes
                    int[] classes = new int[ufccl.ConnectedComponentsNumber() + 1];
                    // classes has one slot per component plus slot 0 for background; -1 marks a
                    // nucleus that no annotation touches.
                    Arrays.fill(classes, -1);
                    ufccl.ComputeBoundingBoxes();
                    int[] minx = ufccl.minx();
                    int[] miny = ufccl.miny();
                    int[] maxx = ufccl.maxx();
                    int[] maxy = ufccl.maxy();

                    // At every pixel where the dilated annotation overlaps a nucleus, the nucleus
                    // takes the class of that annotation value. A later pixel overwrites an
                    // earlier one, so a nucleus touched by two values keeps the last one in raster
                    // order. Values past the end of the lookup table give class 0.
                    for (int idx = 0; idx < bbann.length; idx++) {
                        // If a pixel in the annotation.
                        if (bbann[idx] != 0 && ibnuc[idx] != 0) {
                            int value = bbann[idx] & 0xFF;
                            classes[labels[idx]] = (value < classnum.length) ? classnum[value] : 0;
                        }
                    }
                    nbcells += ufccl.ConnectedComponentsNumber();
                    // Only classes 1 and 2 are counted and written; 0 and -1 are ignored.
                    for (int idx = 1; idx < classes.length; idx++) {
                        if (0 < classes[idx]) {
                            if (classes[idx] == 1) // Class 1
                            {
                                nbclass1++;
                            } else // Class 2
                            {
                                nbclass2++;
                            }
                            if (!estimate) {
                                path = (classes[idx] == 1) ? resclass1.getAbsolutePath() : resclass2.getAbsolutePath();
                                path += "/" + name;
                                // Generate shake augmentations.
                                int cx = (minx[idx] + maxx[idx]) >> 1;
                                // Patches are centred on the middle of the bounding box, rounded
                                // down: minx 100 and maxx 131 give cx 115.
                                int cy = (miny[idx] + maxy[idx]) >> 1;
                                int shake = 0;
                                // Offsets run from -shakersize to +shakersize in shakerstep steps.
                                // With 25 and 4 that is -25, -21, ..., 23: 13 values per axis and
                                // 169 offsets.
                                for (yy = -shakersize; yy <= shakersize; yy += shakerstep) {
                                    for (xx = -shakersize; xx <= shakersize; xx += shakerstep) {
                                        // Offsets whose window would leave the source image are
                                        // skipped, but shake still increments, so each suffix _sN
                                        // always names the same offset.
                                        if (0 <= cx + xx - ws && cx + xx + ws < width && 0 <= cy + yy - ws && cy + yy + ws < height) {
                                            String respath = path + "_" + cx + "x" + cy + "_s" + shake;
                                            // The window is cut from the -Org original, not from
                                            // the mask.
                                            sub = ImageNew.SubImageWH(source, cx + xx - ws, cy + yy - ws, windowsize, windowsize);
                                            ImageIO.Write(sub, respath + "_r00" + ".png", ImageIO.PNG);
                                            Rotate2D(sub, respath);
                                            // Writing the patch, its three rotations, its mirror
                                            // and the mirror's rotations gives eight images per
                                            // kept offset, up to 1352 per nucleus for 169 offsets.
                                            sub = ImageTransformations.FlipX(sub);
                                            ImageIO.Write(sub, respath + "_Flip" + "_r00" + ".png", ImageIO.PNG);
                                            Rotate2D(sub, respath + "_Flip");
                                            sub = null;
                                        }
                                        shake++;
                                    }
                                }
                                // Cleanup
                                path = null;
                            }
                        }
                    }
                    // Cleanup
                    name = null;
                    ibnuc = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        System.out.println("nbCells = " + nbcells + ", nbClass1 = " + nbclass1 + ", nbClass2 = " + nbclass2);
    }

    /**
     * Build a Look Up Table.
     */
    private int[] BuildLut(List<Integer> class1labels, List<Integer> class2labels) {
        // Both lists must be non-empty; a negative label would index below zero and throw.
        if (class1labels.isEmpty() || class2labels.isEmpty()) {
            throw new IllegalArgumentException("Empty lists.");
        }
        int[] array1 = class1labels.stream().mapToInt(Integer::intValue).toArray();
        int[] array2 = class2labels.stream().mapToInt(Integer::intValue).toArray();
        int max1 = AF.Maximum(array1);
        int max2 = AF.Maximum(array2);
        // The table covers 0 up to the largest label; values in neither list stay 0, which means
        // no class.
        int[] labels = new int[Math.max(max1, max2) + 1];
        Arrays.fill(labels, 0);
        for (int i = 0; i < array1.length; i++) {
            labels[array1[i]] = 1;
        }
        for (int i = 0; i < array2.length; i++) {
            int v = array2[i];
            // A value already set means overlap with the first list. A value repeated inside the
            // second list also reaches this check, because its first copy already stored 2.
            if (labels[v] != 0) {
                throw new IllegalArgumentException("Same label present in both label lists.");
            }
            labels[v] = 2;
        }
        return labels;
    }

    /**
     * FilenameFilter to select images to process.
     */
    private final FilenameFilter ImagesDapi = (File dir, String name) -> (name.charAt(0) != '.'
            && !name.contains("DS_Store")
            && name.endsWith("- DAPI.png"));

    /**
     * Generate 2D patches of normal and cancerous nuclei.
     *
     * WARNING SLOW and HEAVY PROCESS.
     *
     * @param srcdir example: ".../HE_Dapi_CK/Original/"
     * @param segdir example: ".../HE_Dapi_CK/Treated_NBs/"
     * @param windowsize example: windowsize = 100
     * @param resultdir example: ".../HE_Dapi_CK/Subs/"
     */
    public void GenerateFromHE_Dapi_CK(String srcdir,
            String segdir,
            int windowsize,
            String resultdir) {

        // Results directories.
        File normalcells;
        // Normal/ and Cancerous/ each receive one patch per kept nucleus.
        normalcells = new File(resultdir + "/Normal/");
        if (!normalcells.exists()) {
            normalcells.mkdirs();
        }
        File cancerouscells;
        cancerouscells = new File(resultdir + "/Cancerous/");
        if (!cancerouscells.exists()) {
            cancerouscells.mkdirs();
        }

        // Things to open.
        BufferedImage sub;
        int[] minx, maxx;
        int[] miny, maxy;
        int[] labels, sizes;
        int[] validnuclei, cancerousnuclei;
        short[] bbroi, sbck;

        // Process.
        int idx;
        int cx, cy;
        int width, height;
        int ws = windowsize >> 1;
        String imname;

        // Each " - DAPI.png" file names a folder in segdir, named with the full file name, that
        // holds its ROI and CK+ segmentations.
        File[] dapifiles = new File(srcdir).listFiles(ImagesDapi);
        Arrays.sort(dapifiles);
        for (File dapifile : dapifiles) {
            try {
                BufferedImage roi = ImageIO.Read(segdir + "/" + dapifile.getName() + "/Segmentation - ROI.png");
                // With an all-black ROI no nucleus can be valid, so the other images are not read.
                if (ImageTools.isBlack(roi)) {
                    continue;
                }
                BufferedImage ck = ImageIO.Read(segdir + "/" + dapifile.getName() + "/Segmentation - CK+.png");
                // The original is the DAPI file name with " - DAPI.png" removed. The nuclei masks
                // are the same name with that suffix replaced by " - Masks.png".
                BufferedImage source = ImageIO.Read(srcdir + "/" + dapifile.getName().replace(" - DAPI.png", ""));
                BufferedImage basins = ImageIO.Read(srcdir + "/" + dapifile.getName().replace(" - DAPI.png", " - Masks.png"));

                // Depending on the image type.
                switch (basins.getType()) {
                    // Colour masks are converted to int-backed images before labeling; other types
                    // go to the labeler as read.
                    case BufferedImage.TYPE_3BYTE_BGR:
                        basins = ImageConverter.RGBtoInt(basins);
                        break;
                    default:
                        break;
                }

                width = source.getWidth();
                height = source.getHeight();
                // imname keeps everything before the first ".png", so " - DAPI" stays in the patch
                // names.
                imname = dapifile.getName().substring(0, dapifile.getName().indexOf(".png"));

                if (width != roi.getWidth() || height != roi.getHeight()) {
                    throw new IllegalStateException("Images have different dimensions");
                }
                if (width != ck.getWidth() || height != ck.getHeight()) {
                    throw new IllegalStateException("Images have different dimensions");
                }
                if (width != basins.getWidth() || height != basins.getHeight()) {
                    throw new IllegalStateException("Images have different dimensions");
                }

                // Compute labels.
                ufccl.Label(basins, 0, true);
                // After Label, sizes[k] is the pixel count of component k and the box arrays hold
                // its extent; slot 0 is background.
                ufccl.ComputeBoundingBoxes();
                minx = ufccl.minx();
                miny = ufccl.miny();
                maxx = ufccl.maxx();
                maxy = ufccl.maxy();

                labels = ufccl.Labels1D();
                sizes = ufccl.Sizes();
                validnuclei = new int[sizes.length];
                cancerousnuclei = new int[sizes.length];
                // ROI and CK+ must be 16-bit grey. Any other type fails this cast, and the
                // ClassCastException is not caught by the IOException handler.
                bbroi = ((DataBufferUShort) roi.getRaster().getDataBuffer()).getData();
                sbck = ((DataBufferUShort) ck.getRaster().getDataBuffer()).getData();

                // For each component, count its pixels inside the ROI and inside the CK+ area.
                for (idx = 0; idx < labels.length; idx++) {
                    if (labels[idx] == 0) {
                        continue;
                    }
                    if (bbroi[idx] != 0) {
                        validnuclei[labels[idx]]++;
                    }
                    if (sbck[idx] != 0) {
                        cancerousnuclei[labels[idx]]++;
                    }
                }
                for (idx = 1; idx < sizes.length; idx++) {
                    // More than half valid.
                    if (0.5 < (double) (validnuclei[idx]) / sizes[idx]) {
                        // A strict majority is needed: size 200 with 101 ROI pixels gives 0.505
                        // and is kept, while 100 gives exactly 0.5 and is not.
                        cx = (minx[idx] + maxx[idx]) >> 1;
                        cy = (miny[idx] + maxy[idx]) >> 1;
                        String suffixe = "_" + cx + "x" + cy + ".png";
                        // A nucleus whose centred window would cross the image edge is skipped;
                        // the test uses the bounding-box centre.
                        if (cx < ws || width <= cx + ws || cy < ws || height <= cy + ws) {
                            continue;
                        }
                        // The same strict majority rule on CK+ pixels chooses Cancerous over
                        // Normal.
                        sub = ImageNew.SubImageWH(source, cx - ws, cy - ws, windowsize, windowsize);
                        // More than half cancerous.
                        if (0.5 < (double) (cancerousnuclei[idx]) / sizes[idx]) {
                            ImageIO.Write(sub, cancerouscells.getAbsolutePath() + "/" + imname + suffixe, ImageIO.PNG);
                        } else {
                            ImageIO.Write(sub, normalcells.getAbsolutePath() + "/" + imname + suffixe, ImageIO.PNG);
                        }
                        sub = null;
                    }
                }
                // Cleanup
                maxy = null;
                miny = null;
                maxx = null;
                minx = null;
                cancerousnuclei = null;
                validnuclei = null;
                bbroi = null;
                sbck = null;
                basins = null;
                source = null;
                ck = null;
                roi = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Generate augmented data from 2D images.
     *
     * @param srcdir example: ".../01_Original_Images/"
     * @param windowsize example: windowsize = 80
     * @param shakersize example: shakersize = 25
     * @param shakerstep example: shakerstep = 4
     * @param resultdir example: ".../NN_01/"
     */
    public void ArtificialIncrease(String srcdir,
            int windowsize,
            int shakersize,
            int shakerstep,
            String resultdir) {

        // Results directories.
        File resfile;
        // All augmented patches go flat into resultdir, named after their source image.
        resfile = new File(resultdir + "/");
        if (!resfile.exists()) {
            resfile.mkdirs();
        }

        // Things to open.
        BufferedImage nuclei;
        BufferedImage sub;

        // Process.
        int xx, yy;
        int width;
        int height;
        int cx, cy;
        int shake;
        int ws = windowsize >> 1;
        File[] images = new File(srcdir).listFiles(FileNameFilters.ImagesPNG);
        Arrays.sort(images);
        for (File image : images) {
            try {
                nuclei = ImageIO.Read(image.getAbsolutePath());
                width = nuclei.getWidth();
                height = nuclei.getHeight();
                // Each source image is treated as one object centred on its middle pixel: width
                // 100 gives cx 50.
                cx = width >> 1;
                cy = height >> 1;
                // name is everything before the first ".png", found without regard to case.
                String name = image.getName().substring(0, image.getName().toLowerCase().indexOf(".png"));
                // Generate shake augmentations.
                shake = 0;
                // The offset grid is the same as in GenerateFromHE, from -shakersize to
                // +shakersize by shakerstep.
                for (yy = -shakersize; yy <= shakersize; yy += shakerstep) {
                    for (xx = -shakersize; xx <= shakersize; xx += shakerstep) {
                        // Only offsets that pass the ModuloDyadic test with 2 are written. shake
                        // counts every offset, so suffixes stay tied to positions.
                        if (Maths.ModuloDyadic(shake, 2) == 0) {
                            String respath = resultdir + "/" + name + "_s" + shake;
                            // No bounds test is made here, so the image must fit the window plus
                            // the largest offset on every side: windowsize 80 and shakersize 25
                            // need at least 130 pixels in each direction.
                            sub = ImageNew.SubImageWH(nuclei, cx + xx - ws, cy + yy - ws, windowsize, windowsize);
                            ImageIO.Write(sub, respath + "_r00" + ".png", ImageIO.PNG);
                            Rotate2D(sub, respath);
                            // As in GenerateFromHE, the patch, its mirror and their rotations give
                            // eight files per written offset.
                            sub = ImageTransformations.FlipX(sub);
                            ImageIO.Write(sub, respath + "_Flip" + "_r00" + ".png", ImageIO.PNG);
                            Rotate2D(sub, respath + "_Flip");
                            sub = null;
                            // Cleanup
                            respath = null;
                        }
                        shake++;
                    }
                }
                // Cleanup
                name = null;
                nuclei = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copy a number of randomly chosen images from the input directory to the
     * output directory.
     *
     * @param dirpath Path of the input directory.
     * @param filter Filter of image files to consider.
     * @param nbimage The number of images to keep.
     * @param resdirpath
     */
    public void Subset(String dirpath, FilenameFilter filter, int nbimage, String resdirpath) {
        // Shuffling the whole listing and then taking the first nbimage entries draws nbimage
        // distinct files. An nbimage above the file count throws ArrayIndexOutOfBoundsException
        // after every file has been copied.
        File[] images = new File(dirpath).listFiles(filter);
        // Shuffle all the images at once.
        ArrayOperations.Shuffle(images);
        for (int i = 0; i < nbimage; i++) {
            FilesFolders.CopyFile(images[i], new File(resdirpath + "/" + images[i].getName()));
        }
    }

    /**
     * Copy two subsets of images from the input directory to the output
     * directory.
     *
     * @param dirpath Path of the input directory.
     * @param filter Filter of image files to consider.
     * @param nbimage1 The number of images to keep.
     * @param nbimage2 The number of images to keep.
     * @param resdirpath1 The first result directory.
     * @param resdirpath2 The second result directory.
     */
    public void SplitSubset(String dirpath,
            FilenameFilter filter,
            int nbimage1,
            int nbimage2,
            String resdirpath1,
            String resdirpath2) {
        File[] images = new File(dirpath).listFiles(filter);
        int sum = nbimage1 + nbimage2;
        // This check ensures that both subsets fit within one shuffled listing.
        if (images.length < sum) {
            throw new IllegalArgumentException("images.length < nbimage1+nbimage2");
        }
        // Shuffle all the images at once.
        ArrayOperations.Shuffle(images);
        // The first nbimage1 shuffled files go to the first folder and the next nbimage2 to the
        // second, so no file lands in both.
        for (int i = 0; i < nbimage1; i++) {
            FilesFolders.CopyFile(images[i], new File(resdirpath1 + "/" + images[i].getName()));
        }
        for (int i = nbimage1; i < sum; i++) {
            FilesFolders.CopyFile(images[i], new File(resdirpath2 + "/" + images[i].getName()));
        }
    }

    /**
     * Generate subsets of 2D EM images for training an image to image
     * classification in deep learning.
     *
     * @param inputsdir Path of the input images.
     * @param patchsizein The input patches sizes.
     * @param outputsdir Path of the output images.
     * @param patchsizeout The output patches sizes.
     * @param NB The number of patches to generate.
     * @param crop Border to skip.
     * @param positiveonly Keep patches with white pixels only.
     * @param speedwhenpositive If not 1, jump to patchsizein/speedwhenpositive
     * instead of patchsizein in the patch fetching when positive patches are
     * detected.
     * @param subtractaverage Subtract the average value of the image. If true,
     * the input patch will be saved as a tif.
     * @param resultdir Result directory.
     * @param nameasprefix True if the patch names must be prefixed by the image
     * file name in the subsets.
     */
    public void ImageToImage(String inputsdir,
            int patchsizein,
            String outputsdir,
            int patchsizeout,
            int NB,
            int crop,
            boolean positiveonly,
            int speedwhenpositive,
            boolean subtractaverage,
            String resultdir,
            boolean nameasprefix) {

        // The output patch sits centred inside the input patch, so it cannot be larger.
        if (patchsizein < patchsizeout) {
            throw new IllegalArgumentException("patchsizein < patchsizeout");
        }
        // speedwhenpositive divides patchsizein below; keeping it between 1 and patchsizein keeps
        // the reduced step at least one pixel.
        if (speedwhenpositive < 1 || patchsizein < speedwhenpositive) {
            throw new IllegalArgumentException("speedwhenpositive < 1 || patchsizein < speedwhenpositive");
        }

        // Inputs and outputs are paired by sorted index, and the loop also requires the paired
        // names to be equal.
        File[] infiles = new File(inputsdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        File[] outfiles = new File(outputsdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        if (infiles.length != outfiles.length) {
            throw new IllegalStateException("infiles.length != outfiles.length");
        }

        Arrays.sort(infiles);
        Arrays.sort(outfiles);

        // Results directories.
        File resinputs;
        resinputs = new File(resultdir + "/Inputs/");
        // Create result directory if does not exist.
        if (!resinputs.exists()) {
            resinputs.mkdirs();
        }
        File resoutputs;
        resoutputs = new File(resultdir + "/Outputs/");
        // Create result directory if does not exist.
        if (!resoutputs.exists()) {
            resoutputs.mkdirs();
        }

        // Patch dimensions
        int gap = (patchsizein - patchsizeout) >> 1;
        // Patches names.
        IntGenerator gen = new IntGenerator(0, NB + 1);
        // Patches.
        BufferedImage patchin = null;
        BufferedImage patchout = null;
        BufferedImage patchinbgr = null;
        // Dimensions.
        int width, height;
        // Continue generating patches ?
        boolean done = false;
        // NB both caps how many image pairs are visited and, through the generator, how many
        // patches are named; generation stops when gen yields the name equal to NB.
        int nb = Math.min(NB, infiles.length);
        // Number of errors.
        int nberrors = 0;
        // Run.
        for (int i = 0; i < nb && !done; i++) {
            try {
                // A name mismatch throws UnsupportedOperationException, which the IOException
                // handler does not catch, so the run ends.
                if (infiles[i].getName().compareTo(outfiles[i].getName()) != 0) {
                    throw new UnsupportedOperationException(
                            "infiles[i].getName() != outfiles[i].getName()");
                }
                // Read the current images.
                BufferedImage imin = ImageIO.Read(infiles[i]);
                BufferedImage imout = ImageIO.Read(outfiles[i]);

                // Example for 8-bit input: max 255 gives factor 2/255, so 0 maps to 0.0 and 255 to
                // 2.0; with an average of 0.8, a pixel at 1.0 becomes 0.2.
                if (subtractaverage) {
                    // Convert image to [0,2]
                    int max = (int) IF.MaximumPotentialValue(imin);
                    imin = ImageConverter.ToCustomFloat(imin);
                    ImageArithmetic.Multiply(imin, 2 / (double) max, imin);
                    // Then subtract average.
                    double ave = IF.Average(imin);
                    // The wide limits keep the negative values produced by the subtraction.
                    ImageArithmetic.Subtract(imin, ave, imin,
                            -Float.MAX_VALUE, Float.MAX_VALUE);
                }

                // Remove the extension from the file.
                String name = infiles[i].getName().substring(0,
                        Math.max(
                                infiles[i].getName().toLowerCase().indexOf(".tif"),
                                infiles[i].getName().toLowerCase().indexOf(".png")));

                // Of indexOf(".tif") and indexOf(".png") above, one is -1 for a name with a single
                // extension, so the maximum is that extension's position.
                if (!ImageTools.areDimensionsEqual(imin, imout)) {
                    throw new UnsupportedOperationException(
                            "Images have different dimensions.");
                }
                // Initialization.
                if (patchin == null) {
                    // Input patch.
                    patchin = ImageNew.Same(patchsizein, patchsizein, imin);
                    // Output prepatch.
                    patchout = new BufferedImage(patchsizeout, patchsizeout, imout.getType());
                    // Patch buffers are made from the first pair and reused for every later pair,
                    // so later inputs and outputs must share the first pair's types. Four-channel
                    // inputs also get a three-channel buffer, so alpha is dropped before writing
                    // the PNG.
                    if (patchin.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
                        patchinbgr = new BufferedImage(patchsizein, patchsizein, BufferedImage.TYPE_3BYTE_BGR);
                    }
                }

                width = imin.getWidth();
                height = imin.getHeight();
                int startx = crop;
                int starty = crop;
                // x and y stop before patchsizein + crop from the far edge. Example: width 1024,
                // crop 16 and patchsizein 256 give endx 752, so with a constant step x takes 16,
                // 272 and 528.
                int endx = width - crop - patchsizein;
                int endy = height - crop - patchsizein;
                int inc = patchsizein;
                int slowspeed = patchsizein / speedwhenpositive;

                // Start generating patches.
                for (int y = starty; y < endy && !done; y += inc) {
                    for (int x = startx; x < endx && !done; x += inc) {
                        // Output
                        ImageNew.SubImageWH(imout, x + gap, y + gap, patchsizeout, patchsizeout, patchout);
                        // Blackness is tested on the raw output patch, before it is binarized.
                        boolean black = ImageTools.isBlack(patchout);
                        if (positiveonly && black) {
                            // A skipped patch leaves inc unchanged, so the step set by the last
                            // written patch carries on.
                            continue;
                        }

                        // inc is shared by both loops, so the step left by the last written patch
                        // of a row also sets the y step to the next row. Example: patchsizein 256
                        // with speedwhenpositive 4 gives steps of 64 after a positive patch.
                        if (!black) {
                            inc = slowspeed; // the patch step is reduced when positive patches are found.
                        } else {
                            inc = patchsizein; // reset to the input patch size jump.
                        }
                        String num = gen.Next();
                        // Output patches are written as binary masks of 0 and 255.
                        ImageComparator.Compare(patchout, "!=", 0, 255, 0, patchout);
                        ImageIO.Write(patchout, resoutputs.getAbsolutePath() + "/" + ((nameasprefix) ? name + " " : "") + num + ".png", ImageIO.PNG);
                        // Input
                        ImageNew.SubImageWH(imin, x, y, patchsizein, patchsizein, patchin);
                        if (patchinbgr != null) {
                            ImageConverter.RemoveAlpha(patchin, patchinbgr);
                            ImageIO.Write(patchinbgr, resinputs.getAbsolutePath() + "/" + ((nameasprefix) ? name + " " : "") + num + ".png", ImageIO.PNG);
                        } else {
                            // Float patches from subtractaverage are written as TIFF; the PNG
                            // branch serves integer images.
                            if (subtractaverage) {
                                // Float values, written as tif.
                                ImageIO.WriteJAI(patchin, resinputs.getAbsolutePath() + "/" + ((nameasprefix) ? name + " " : "") + num + ".tif", ImageIO.TIF);
                            } else {
                                ImageIO.Write(patchin, resinputs.getAbsolutePath() + "/" + ((nameasprefix) ? name + " " : "") + num + ".png", ImageIO.PNG);
                            }
                        }
                        // Once the NB-th name is produced, done ends both patch loops and the
                        // image loop.
                        if (NB == Integer.valueOf(num)) {
                            done = true;
                        }
                        num = null;
                    }
                }
                imout = null;
                imin = null;
                name = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                // Read or write failures are counted and the next pair is tried.
                nberrors++;
            }
        }
        System.out.println("Done with " + nberrors + " error(s).");
        gen = null;
        patchin = null;
        patchinbgr = null;
        patchout = null;
        patchin = null;
    }

    /**
     * FilenameFilter to select files to process.
     */
    private final FilenameFilter CytoCrops = (File dir, String name) -> (name.charAt(0) != '.'
            && !name.contains("DS_Store")
            && name.startsWith("Crop_")
            && name.endsWith(".tif"));

    /**
     * Generate subsets of 2D Cytomine images for training an image to image
     * classification in deep learning. The result directory contains subdirs
     * Inputs/ and Outputs/ Matching input and output images have the same name.
     *
     * @param dirspath Path of the input directory containing Processed_Crop/
     * directories.
     * @param patchsizein The input patches sizes.
     * @param patchsizeout The output patches sizes.
     * @param onthology Results from which onthology should be used as groundrut
     * for the training set creation.
     * @param NB The number of patches to generate.
     * @param crop Border to skip.
     * @param positiveonly Keep patches with white pixels only.
     * @param speedwhenpositive If not 1, jump to patchsizein/speedwhenpositive
     * instead of patchsizein in the patch fetching when positive patches are
     * detected.
     * @param factor A downscaling factor to apply.
     * @param factorfirst Apply the factor before the extraction.
     * @param resultdir Result directory.
     * @param nameasprefix True if the patch names must be prefixed by the
     * directory name in the subsets.
     */
    public void Cytomine(String dirspath,
            int patchsizein,
            int patchsizeout,
            String onthology,
            int NB,
            int crop,
            boolean positiveonly,
            int speedwhenpositive,
            double factor,
            boolean factorfirst,
            String resultdir,
            boolean nameasprefix) {

        if (patchsizein < patchsizeout) {
            throw new IllegalArgumentException("patchsizein < patchsizeout");
        }
        if (speedwhenpositive < 1 || patchsizein < speedwhenpositive) {
            throw new IllegalArgumentException("speedwhenpositive < 1 || patchsizein < speedwhenpositive");
        }

        // Recover the crops containing directories.
        File[] dirs = new File(dirspath).listFiles(FileFilters.Directories);
        // Every directory under dirspath is scanned, in name order, for files starting with
        // "Crop_" and ending with ".tif".
        Arrays.sort(dirs);

        // Results directories.
        File resinputs;
        // Results go under a folder named after onthology, so runs on different annotations do not
        // mix.
        resinputs = new File(resultdir + "/" + onthology + "/Inputs/");
        // Create result directory if does not exist.
        if (!resinputs.exists()) {
            resinputs.mkdirs();
        }
        File resoutputs;
        resoutputs = new File(resultdir + "/" + onthology + "/Outputs/");
        // Create result directory if does not exist.
        if (!resoutputs.exists()) {
            resoutputs.mkdirs();
        }

        // Patch dimensions
        int gap = (patchsizein - patchsizeout) >> 1;
        // Patches names.
        IntGenerator gen = new IntGenerator(0, NB + 1);
        // Patches.
        BufferedImage patchin = null;
        BufferedImage patchout = null;
        BufferedImage patchroi = null;
        BufferedImage patchinbgr = null;
        // Dimensions.
        int width, height;
        // Continue generating patches ?
        boolean done = false;
        // Number of errors.
        int nberrors = 0;

        // Run.
        for (File dir : dirs) {
            // Get images names
            File[] crops = new File(dir.getAbsolutePath()).listFiles(CytoCrops);
            Arrays.sort(crops);

            for (File crop1 : crops) {
                try {
                    // cropnum is the text between "Crop_" and the next underscore: "Crop_12_x.tif"
                    // gives "12" and "Crop_3_x.tif" gives "3".
                    String cropnum = crop1.getName().substring(5, crop1.getName().indexOf('_', 6));

                    // Read the current images.
                    BufferedImage imin = ImageIO.Read(crop1);
                    // The target is Crop_<n>-Annotation_<onthology>.png in the same folder.
                    BufferedImage imout = ImageIO.Read(
                            dir.getAbsolutePath()
                            + "/Crop_" + cropnum
                            + "-Annotation_" + onthology + ".png");
                    // Convert to binary and normalize.
                    ImageComparator.Compare(imout, "!=", 0, (int) IF.MaximumPotentialValue(imout), 0, imout);
                    BufferedImage imroi = ImageIO.Read(
                            dir.getAbsolutePath()
                            + "/Crop_" + cropnum
                            + "-Annotation_ROI.png");
                    // The ROI annotation is binarized the same way and is later tested under each
                    // input window.
                    ImageComparator.Compare(imroi, "!=", 0, (int) IF.MaximumPotentialValue(imroi), 0, imroi);

                    // Only the input and target sizes are compared; the ROI is taken to match
                    // them.
                    if (!ImageTools.areDimensionsEqual(imin, imout)) {
                        throw new UnsupportedOperationException(
                                "Images have different dimensions.");
                    }

                    // With factorfirst, all three images are rescaled before tiling, so patch
                    // sizes are in scaled pixels; otherwise each written patch is rescaled at
                    // write time.
                    if (factorfirst && factor != 1) {
                        imin = ImageTransformations.Homothetic(imin, factor, factor, factor, ImageTransformations.HomotheticInterpolation.LINEAR);
                        imout = ImageTransformations.Homothetic(imout, factor, factor, factor, ImageTransformations.HomotheticInterpolation.LINEAR);
                        imroi = ImageTransformations.Homothetic(imroi, factor, factor, factor, ImageTransformations.HomotheticInterpolation.LINEAR);
                    }

                    // Initialization.
                    if (patchin == null) {
                        // Input patch.
                        patchin = new BufferedImage(patchsizein, patchsizein, imin.getType());
                        // Output prepatch.
                        patchout = new BufferedImage(patchsizeout, patchsizeout, imout.getType());
                        // ROI prepatch.
                        patchroi = new BufferedImage(patchsizein, patchsizein, imroi.getType());
                        // Buffers come from the first crop read and are reused across all folders;
                        // four-channel inputs get a three-channel copy so alpha is dropped.
                        if (patchin.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
                            patchinbgr = new BufferedImage(patchsizein, patchsizein, BufferedImage.TYPE_3BYTE_BGR);
                        }
                    }
                    // Patch name.
                    String name = "";
                    // nameasprefix adds the folder and crop number so names stay unique across
                    // crops; otherwise only the generator number names a patch.
                    if (nameasprefix) {
                        name = dir.getName() + " - Crop_" + cropnum + " - ";
                    }
                    width = imin.getWidth();
                    height = imin.getHeight();
                    int startx = crop;
                    int starty = crop;
                    int endx = width - crop - patchsizein;
                    int endy = height - crop - patchsizein;
                    int xinc;
                    int yinc;
                    int slowspeed = patchsizein / speedwhenpositive;

                    xinc = patchsizein;
                    yinc = patchsizein;

                    // Start generating patches.
                    for (int y = starty; y < endy && !done; y += yinc) {
                        // Unlike ImageToImage, xinc and yinc are reset at the start of each row.
                        // Any positive patch in a row makes yinc the reduced step, and only a
                        // black patch restores xinc.
                        xinc = patchsizein;
                        yinc = patchsizein;
                        for (int x = startx; x < endx && !done; x += xinc) {
                            // Output
                            ImageNew.SubImageWH(imout, x + gap, y + gap, patchsizeout, patchsizeout, patchout);
                            boolean black = ImageTools.isBlack(patchout);
                            // Check for segmentation inclusion.
                            ImageNew.SubImageWH(imroi, x, y, patchsizein, patchsizein, patchroi);
                            // A patch is kept only when isWhite holds for its ROI window and, with
                            // positiveonly, its output is not black.
                            boolean white = ImageTools.isWhite(patchroi);
                            if (!white || (positiveonly && black)) {
                                // A skipped patch leaves both steps unchanged.
                                continue;
                            }

                            if (!black) {
                                xinc = slowspeed; // the step is reduced when positive patches are found.
                                yinc = slowspeed; // the step is reduced when positive patches are found.
                            } else {
                                xinc = patchsizein; // reset to the input patch size jump.
                            }
                            String num = gen.Next();
                            // Without factorfirst, rescaling happens when the patch is written, so
                            // written sizes differ from patchsizein and patchsizeout whenever
                            // factor is not 1.
                            if (!factorfirst && factor != 1) {
                                ImageIO.Write(ImageTransformations.Homothetic(patchout, factor, factor, factor, ImageTransformations.HomotheticInterpolation.LINEAR),
                                        resoutputs.getAbsolutePath() + "/" + name + num + ".png", ImageIO.PNG);
                            } else {
                                ImageIO.Write(patchout, resoutputs.getAbsolutePath() + "/" + name + num + ".png", ImageIO.PNG);
                            }
                            // Input
                            ImageNew.SubImageWH(imin, x, y, patchsizein, patchsizein, patchin);
                            if (patchinbgr != null) {
                                ImageConverter.RemoveAlpha(patchin, patchinbgr);
                                if (!factorfirst && factor != 1) {
                                    ImageIO.Write(ImageTransformations.Homothetic(patchinbgr, factor, factor, factor, ImageTransformations.HomotheticInterpolation.LINEAR),
                                            resinputs.getAbsolutePath() + "/" + name + num + ".png", ImageIO.PNG);
                                } else {
                                    ImageIO.Write(patchinbgr, resinputs.getAbsolutePath() + "/" + name + num + ".png", ImageIO.PNG);
                                }
                            } else {
                                if (!factorfirst && factor != 1) {
                                    ImageIO.Write(ImageTransformations.Homothetic(patchin, factor, factor, factor, ImageTransformations.HomotheticInterpolation.LINEAR),
                                            resinputs.getAbsolutePath() + "/" + name + num + ".png", ImageIO.PNG);
                                } else {
                                    ImageIO.Write(patchin, resinputs.getAbsolutePath() + "/" + name + num + ".png", ImageIO.PNG);
                                }
                            }
                            // Reaching the NB-th name sets done, which ends every loop, including
                            // those over the remaining crops and folders.
                            if (NB == Integer.valueOf(num)) {
                                done = true;
                            }
                            num = null;
                        }
                    }
                    imout = null;
                    imin = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    nberrors++;
                }
            }
        }
        System.out.println("Done with " + nberrors + " error(s).");
        gen = null;
        patchin = null;
        patchinbgr = null;
        patchout = null;
        patchin = null;
    }

    /**
     * Generate subsets of 2D EM images for training an image to image
     * classification in deep learning.
     *
     * @param inputsdir Path of the input images.
     * @param outputsdir Path of the output images.
     * @param NB The number of images.
     * @param crop Border to skip.
     * @param patchsizein The input patches sizes.
     * @param patchsizeout The output patches sizes.
     * @param resultdir Result directory.
     */
    public void EM_Denoising2D(String inputsdir,
            String outputsdir,
            int NB,
            int crop,
            int patchsizein,
            int patchsizeout,
            String resultdir) {

        if (patchsizein < patchsizeout) {
            throw new IllegalArgumentException("patchsizein < patchsizeout");
        }
        // Each subfolder of inputsdir holds noisy repeats of one image, whose clean version is
        // <folder name>.png in outputsdir; only the numbers of folders and files are compared.
        File[] indirs = new File(inputsdir).listFiles(FileFilters.Directories);
        File[] outdir = new File(outputsdir).listFiles(FileNameFilters.ImagesPNGorTIF);
        if (indirs.length != outdir.length) {
            throw new IllegalStateException("indirs.length != outdirs.length");
        }

        // Results directories.
        File resinputs;
        resinputs = new File(resultdir + "/Inputs/");
        // Create result directory if does not exist.
        if (!resinputs.exists()) {
            resinputs.mkdirs();
        }
        File resoutputs;
        resoutputs = new File(resultdir + "/Outputs/");
        // Create result directory if does not exist.
        if (!resoutputs.exists()) {
            resoutputs.mkdirs();
        }

        // Patch dimensions
        int gap = (patchsizein - patchsizeout) >> 1;
        // Image name.
        IntGenerator gen = new IntGenerator(0, 9_999_999);
        // Dimensions.
        int width, height;
        // One generator spans all folders, so patch names are unique across the whole run.
        int startx, starty;
        int endx, endy;
        // Number of errors.
        int nberrors = 0;

        // NB caps the number of folders used, not the number of patches.
        int nb = Math.min(NB, indirs.length);
        for (int i = 0; i < nb; i++) {
            try {

                File[] noisy = new File(indirs[i].getAbsolutePath()).listFiles(FileNameFilters.ImagesPNGorTIF);
                BufferedImage denoised = ImageIO.Read(outputsdir + "/" + indirs[i].getName() + ".png");

                // Patch buffers take the clean image's type and are remade for each folder; noisy
                // patches are copied into a buffer of that type.
                BufferedImage patchin = new BufferedImage(patchsizein, patchsizein, denoised.getType());
                BufferedImage patchout = new BufferedImage(patchsizeout, patchsizeout, denoised.getType());

                // For all repetitions of images
                for (File noisy1 : noisy) {
                    // Read the current noisy images.
                    BufferedImage noise = ImageIO.Read(noisy1.getAbsolutePath());

                    // Dimensions.
                    width = noise.getWidth();
                    height = noise.getHeight();
                    startx = crop;
                    starty = crop;
                    endx = width - crop - patchsizein;
                    endy = height - crop - patchsizein;

                    // Write patches.
                    for (int y = starty; y < endy; y += patchsizein) {
                        // Every noisy repeat is tiled on the same grid, so each target patch is
                        // written once per repeat: five repeats and nine grid cells give 45 pairs
                        // from nine distinct targets.
                        for (int x = startx; x < endx; x += patchsizein) {
                            // The same number names the input and output files, which is what
                            // pairs them.
                            String num = gen.Next();
                            // Input
                            ImageNew.SubImageWH(noise, x, y, patchsizein, patchsizein, patchin);
                            ImageIO.Write(patchin, resinputs.getAbsolutePath() + "/" + num + ".png", ImageIO.PNG);
                            // Output
                            ImageNew.SubImageWH(denoised, x + gap, y + gap, patchsizeout, patchsizeout, patchout);
                            ImageIO.Write(patchout, resoutputs.getAbsolutePath() + "/" + num + ".png", ImageIO.PNG);
                            // Cleanup
                            num = null;
                        }
                    }
                    // Cleanup
                    noise = null;
                }
                // Cleanup
                patchout = null;
                patchin = null;
                denoised = null;
                Arrays.fill(noisy, null);
                noisy = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                nberrors++;
            }
        }
        System.out.println("Done with " + nberrors + " error(s).");
        gen = null;
    }

    /**
     * Generate subsets of 2D EM images for training an image to image
     * classification in deep learning.
     *
     * @param inputsdir Path of the input images.
     * @param resultdir Result directory.
     */
    public void EM_Denoising2D_NoiseToNoise(String inputsdir, String resultdir) {

        // Results directories.
        File[] indirs = new File(inputsdir).listFiles(FileFilters.Directories);
        File resinputs;
        resinputs = new File(resultdir + "/Inputs/");
        // Create result directory if does not exist.
        if (!resinputs.exists()) {
            resinputs.mkdirs();
        }
        File resoutputs;
        resoutputs = new File(resultdir + "/Outputs/");
        // Create result directory if does not exist.
        if (!resoutputs.exists()) {
            resoutputs.mkdirs();
        }

        // Number of errors.
        int nberrors = 0;

        // Run for all series.
        for (File dir : indirs) {
            // Files are used in listing order, and every unordered pair i < j becomes one
            // input-output pair.
            File[] noisy = new File(dir.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNGorTIF);
            // n files give n(n-1)/2 pairs, for example 10 for 5 files; the generator's bound
            // n(n+1)/2 + 1 lies above that.
            IntGenerator gen = new IntGenerator(0, noisy.length * (noisy.length + 1) / 2 + 1);
            for (int i = 0; i < noisy.length - 1; i++) {
                for (int j = i + 1; j < noisy.length; j++) {
                    // The generator restarts in each folder, so the folder name in the file name
                    // keeps pairs from different folders apart.
                    String num = gen.Next();
                    // Input and output duplicates.
                    FilesFolders.CopyFile(noisy[i], new File(resinputs.getAbsolutePath() + "/Slice " + dir.getName() + " - " + num + ".png"));
                    FilesFolders.CopyFile(noisy[j], new File(resoutputs.getAbsolutePath() + "/Slice " + dir.getName() + " - " + num + ".png"));
                    num = null;
                }
            }
            gen = null;
            noisy = null;
        }
        System.out.println("Done with " + nberrors + " error(s).");
    }

    /**
     * Generate training couple of 2D images from a video for training an image
     * to image classification in deep learning.
     *
     * @param InputsDir Path of the input images.
     * @param Frequence Only images whose index is a multiple of Frequence are
     * used as inputs.
     * @param Match "Previous" means that inputs are image N and outputs are
     * image N-1. "Next" means that inputs are image N and outputs are image
     * N+1. "Both" generates both couples.
     * @param ResultDir Result directory.
     */
    public void EM_Denoising2D_PN(String InputsDir,
            int Frequence,
            String Match,
            String ResultDir) {
        File[] images = new File(InputsDir).listFiles(FileFilters.ImagesPNGorTIF);

        // Check that images were found.
        if (images == null || images.length == 0) {
            throw new IllegalArgumentException(
                    "No images found in \"" + InputsDir + "\".");
        }

        Arrays.sort(images);

        // Results directories.
        File resinputs;
        resinputs = new File(ResultDir + "/Inputs/");
        // Create result directory if does not exist.
        if (!resinputs.exists()) {
            resinputs.mkdirs();
        }
        File resoutputs;
        resoutputs = new File(ResultDir + "/Outputs/");
        // Create result directory if does not exist.
        if (!resoutputs.exists()) {
            resoutputs.mkdirs();
        }

        // Generate image names.
        IntGenerator gen = new IntGenerator(0, images.length * 2);
        // Extension to use.
        String ext = images[0].getName().substring(images[0].getName().lastIndexOf('.'));

        int nberrors = 0;

        // Run for all images.
        for (int i = 0; i < images.length; i++) {
            // Frequence 3 uses images 0, 3, 6 and so on; Frequence 0 throws ArithmeticException on
            // the first image.
            if (i % Frequence != 0) {
                continue;
            }

            switch (Match) {
                case "Previous":
                    // Image 0 has no previous image and the last has no next, so those pairs are
                    // not made.
                    if (0 < i) {
                        // Copies are named "Image <n>" with the first file's extension, dot
                        // included, whatever their own extension. Both mode can make two pairs per
                        // image, which is why the generator allows twice the image count.
                        String s = "/Image " + gen.Next() + ext;
                        FilesFolders.CopyFile(images[i], new File(resinputs.getAbsolutePath() + s));
                        FilesFolders.CopyFile(images[i - 1], new File(resoutputs.getAbsolutePath() + s));
                        s = null;
                    }
                    break;
                case "Next":
                    if (i < images.length - 1) {
                        String s = "/Image " + gen.Next() + ext;
                        FilesFolders.CopyFile(images[i], new File(resinputs.getAbsolutePath() + s));
                        FilesFolders.CopyFile(images[i + 1], new File(resoutputs.getAbsolutePath() + s));
                        s = null;
                    }
                    break;
                case "Both":
                    if (0 < i) {
                        String s = "/Image " + gen.Next() + ext;
                        FilesFolders.CopyFile(images[i], new File(resinputs.getAbsolutePath() + s));
                        FilesFolders.CopyFile(images[i - 1], new File(resoutputs.getAbsolutePath() + s));
                        s = null;
                    }
                    if (i < images.length - 1) {
                        String s = "/Image " + gen.Next() + ext;
                        FilesFolders.CopyFile(images[i], new File(resinputs.getAbsolutePath() + s));
                        FilesFolders.CopyFile(images[i + 1], new File(resoutputs.getAbsolutePath() + s));
                        s = null;
                    }
                    break;
                default:
                    // An unknown Match value throws at the first selected image, after the result
                    // folders already exist.
                    throw new IllegalArgumentException("Matching type not supported. Expected 'Previous', 'Next' or 'Both'");
            }
        }
        gen = null;
        ext = null;

        System.out.println("Done with " + nberrors + " error(s).");
    }

    /**
     * Count positive volumes within the given dir.
     *
     * @param dirpath
     * @return The number of positive volumes.
     */
    public int CountPositiveVolumes(String dirpath) {
        int nb = 0;
        File[] volumes = new File(dirpath).listFiles(FileFilters.Directories);
        // Each subfolder counts once if any of its slices is not black.
        for (File volume : volumes) {
            File[] images = new File(volume.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNGorTIF);
            boolean keepgoing = true;
            // keepgoing stops reading at the first non-black slice; a slice that fails to read is
            // skipped and the next one tried.
            for (int i = 0; i < images.length && keepgoing; i++) {
                try {
                    BufferedImage im = ImageIO.Read(images[i]);
                    if (!ImageTools.isBlack(im)) {
                        nb++;
                        keepgoing = false;
                    }
                    im = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Arrays.fill(images, null);
            images = null;
        }
        Arrays.fill(volumes, null);
        volumes = null;
        System.out.println(nb + " positive volumes.");
        return nb;
    }

    /**
     * Generate basic Stacks for 3D segmentation tests. Writes both inputs and
     * outputs to files.
     *
     * @param dim Dimensions of the Stacks to create.
     * @param nb The number of stacks to generate.
     * @param margin A marge around the image to avoid object outbrim.
     * @param minsize The min size for a rectangle.
     * @param usemedian True to filter the input data by medians, else by a
     * gaussian.
     * @param resdir Result directory.
     * @param nbCPU The number of CPU to use.
     * @throws IOException
     */
    public void SegmentationTest3D(int dim,
            int nb,
            int margin,
            int minsize,
            boolean usemedian,
            String resdir,
            int nbCPU) throws IOException {

        // Recover the local path.
        File resin = new File(resdir + "/Inputs/");
        // Create the result directory if it does not exist.
        if (!resin.exists()) {
            resin.mkdirs();
        }
        File resout = new File(resdir + "/Outputs/");
        // Create the result directory if it does not exist.
        if (!resout.exists()) {
            resout.mkdirs();
        }

        // Declarations.
        DV dv1 = new DV(dim, dim, dim, 1, DV.TYPE_BYTE_GRAY);
        // dv1 holds the noisy input, gt the 0/255 target, res the Gaussian-filtered copy and tmp
        // the median result; all share dv1's size and type.
        DV gt = DvNew.Same(dv1);
        DV res = DvNew.Same(dv1);
        DV tmp = DvNew.Same(dv1);
        Gaussian gauss = new Gaussian();
        // The two Gaussian masks differ by mode, and their arguments are passed as given.
        if (usemedian) {
            gauss.CreateMask3D(2, 2.5);
        } else {
            gauss.CreateMask3D(1, 1.0);
        }
        Median median = new Median();
        StructuringElement3D se = new StructuringElement3D(1, StructuringElement3D.CUBE);
        // Define ROI for the box as margin-(d-margin).
        int roi = dim - (2 * margin) - minsize;

        // Prepare the names.
        IntGenerator gen = new IntGenerator(0, nb + 2);
        // roi bounds the box corner. Example: dim 64, margin 4 and minsize 8 give roi 48, so box
        // corners fall between 4 and 52.
        for (int i = 0; i < nb; i++) {
            // Prepare input data.
            DvOperations.FillRandomly(dv1);
            // Prepare ground truth data.
            DvOperations.Fill(gt, (byte) 0);
            // Random location and size.
            int X = margin + (int) (Math.random() * roi + 0.5);
            // Adding 0.5 rounds the offset, so X - margin ranges from 0 to roi, and the same holds
            // for Y and Z.
            int Y = margin + (int) (Math.random() * roi + 0.5);
            int Z = margin + (int) (Math.random() * roi + 0.5);
            // The extent is minsize plus a random part of what remains of roi after the corner, so
            // X + Width stays at most dim - margin: X = 52 leaves Width exactly 8, ending at 60.
            int Width = minsize + (int) (Math.random() * (roi - (X - margin)));
            int Height = minsize + (int) (Math.random() * (roi - (Y - margin)));
            int Depth = minsize + (int) (Math.random() * (roi - (Z - margin)));
            // Apply a mask on the data
            gauss.Filter(dv1, res, nbCPU);
            // res is smoothed from the fresh noise before the median step, so the box gets
            // Gaussian values while, with usemedian, the rest of dv1 is median-filtered.
            if (usemedian) {
                median.Filter(dv1, se, tmp, nbCPU);
                DvNew.Copy(tmp, dv1);
            }
            // Paint a box to be found in a 3D stack.
            for (int zz = 0; zz < Depth; zz++) {
                for (int yy = 0; yy < Height; yy++) {
                    for (int xx = 0; xx < Width; xx++) {
                        // Inside the box the input takes the smoothed values and the target
                        // becomes 255; outside it the target stays 0.
                        dv1.setVoxel(X + xx, Y + yy, Z + zz, 0, res.getVoxelByte(X + xx, Y + yy, Z + zz, 0));
                        gt.setVoxel(X + xx, Y + yy, Z + zz, 0, (byte) 255);
                    }
                }
            }
            // Write the images.
            // Generate a unique name.
            String num = gen.Next();
            // Result directory
            File resfile = new File(resin.getAbsolutePath() + "/" + num + "/");
            // Create result directory if does not exist.
            if (!resfile.exists()) {
                resfile.mkdirs();
            }
            // Write stack.
            DvIO.WriteStack(dv1, resfile.getAbsolutePath(), "", ImageIO.PNG);
            // Clean up.
            resfile = null;
            // Result directory
            resfile = new File(resout.getAbsolutePath() + "/" + num + "/");
            // Create result directory if does not exist.
            if (!resfile.exists()) {
                resfile.mkdirs();
            }
            // Write stack.
            DvIO.WriteStack(gt, resfile.getAbsolutePath(), "", ImageIO.PNG);
            // Clean up.
            resfile = null;
        }
        // Cleanup
        gen = null;

        // The filters and volumes are released once all nb stacks are written.
        gauss.Kill();
        gauss = null;
        median.Kill();
        median = null;

        dv1.Kill();
        res.Kill();
        gt.Kill();
        gt = null;
        res = null;
        dv1 = null;
    }

    /**
     * Generate from manually annotated MIB images: -label images -separation
     * images -distance maps -detection bounding boxes and masks -Nuclei only
     * images with white background -stretched contrast images
     *
     * @param Originals A directory containing images to segment (may be null).
     * @param MIBpath A directory containing MIB images.
     * @param ResultsPath The resulting directory containing Labels/,
     * Originals/, Contours/, Distance Maps/ Separations/ and Detection/.
     * Important: the name of this directory will be used as the Dataset name.
     * @param nbCPU The number of CPU to use.
     */
    public void MIBtoLabels(String Originals,
            String MIBpath,
            boolean Crop,
            int Margin,
            boolean Stretch,
            boolean DistanceMap,
            String Detection,
            String ResultsPath,
            int nbCPU) {
        // Recover the dataset name.
        File resdir = new File(ResultsPath);
        // The last element of ResultsPath names the dataset that is written into the detection
        // files.
        String Dataset = resdir.getName();

        // Every output folder is made before any image is read; the optional ones are made only
        // when their output is requested.
        resdir = new File(ResultsPath + "/Labels/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }
        resdir = new File(ResultsPath + "/Untouching Labels/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }

        resdir = new File(ResultsPath + "/Separations/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }
        resdir = new File(ResultsPath + "/Contours/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }
        resdir = new File(ResultsPath + "/Foreground/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }
        resdir = new File(ResultsPath + "/Untouching Foreground/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }

        if (DistanceMap) {
            resdir = new File(ResultsPath + "/Distance Maps/");
            if (!resdir.exists()) {
                resdir.mkdirs();
            }
        }
        if (Originals != null) {
            resdir = new File(ResultsPath + "/Originals/");
            if (!resdir.exists()) {
                resdir.mkdirs();
            }
        }

        if (Stretch) {
            resdir = new File(ResultsPath + "/Originals Stretched/");
            if (!resdir.exists()) {
                resdir.mkdirs();
            }
        }
        if (Detection != null) {
            resdir = new File(ResultsPath + "/Detection/");
            if (!resdir.exists()) {
                resdir.mkdirs();
            }
        }
        // Cleanup
        resdir = null;

        // Originals, when given, are paired by sorted index with the MIB images; when null, the
        // images are named after the MIB images and no original is written.
        File[] originals = Originals == null ? null : new File(Originals).listFiles(FileNameFilters.ImagesPNGorTIF);
        if (Originals != null && (originals == null || originals.length == 0)) {
            throw new IllegalArgumentException(
                    "No images found in '" + Originals + "'");
        }
        if (originals != null) {
            Arrays.sort(originals);
        }
        File[] mibs = new File(MIBpath).listFiles(FileNameFilters.ImagesPNGorTIF);
        if (mibs == null || mibs.length == 0) {
            throw new IllegalArgumentException("No images found in '" + MIBpath + "'");
        }
        Arrays.sort(mibs);

        if (originals != null && originals.length != mibs.length) {
            throw new IllegalArgumentException("Different number of images in '" + Originals + "' and '" + MIBpath + "'");
        }
        // Cropping needs a non-negative margin; without Crop, Margin is never read.
        if (Crop && Margin < 0) {
            throw new IllegalArgumentException("Negative margin for the crop... Moron!");
        }

        BufferedImage mib;
        BufferedImage contours;
        BufferedImage separations;
        BufferedImage nuclei;
        BufferedImage imlabels;
        BufferedImage imlabels2;
        byte[] bbsep;
        int[] iblabels;
        byte[] bbcontour;
        int x, y, pos;
        int width, height;
        int nbobj;
        int[] xmin, ymin, xmax, ymax;

        for (int i = 0; i < mibs.length; i++) {
            try {
                mib = ImageIO.Read(mibs[i]);
                width = mib.getWidth();
                height = mib.getHeight();
                // When originals exist, each must match its MIB image's size. The thrown Exception
                // is caught below and skips this image.
                BufferedImage im = originals == null ? null : ImageIO.Read(originals[i]);
                if (im != null && (im.getWidth() != width || im.getHeight() != height)) {
                    throw new Exception("Image have different dimensions.");
                }
                // Output names come from the original when given, otherwise from the MIB file,
                // without the extension.
                File source = originals == null ? mibs[i] : originals[i];
                String name = source.getName().substring(0,
                        source.getName().lastIndexOf('.'));

                // The start values are the opposite extremes, so the first annotated pixel sets
                // all four bounds.
                int minx = width;
                int miny = height;
                int maxx = 0;
                int maxy = 0;
                if (Crop) {
                    // Bounding box of the annotated pixels.
                    byte[] bbmib = ((DataBufferByte) mib.getRaster().getDataBuffer()).getData();
                    // MIB images are read as one byte per pixel here, and any nonzero value counts
                    // as annotated.
                    pos = 0;
                    for (y = 0; y < height; y++) {
                        x = 0;
                        while (x < width) {
                            if (bbmib[pos] != 0) {
                                if (x < minx) {
                                    minx = x;
                                }
                                if (y < miny) {
                                    miny = y;
                                }
                                if (maxx < x) {
                                    maxx = x;
                                }
                                if (maxy < y) {
                                    maxy = y;
                                }
                            }
                            x++;
                            pos++;
                        }
                    }
                    // Add the requested margin
                    minx = Math.max(0, minx - Margin);
                    // Example: annotated x from 100 to 300, Margin 20 and width 512 give a crop
                    // from 80 to 320; the clamps keep the crop inside the image.
                    miny = Math.max(0, miny - Margin);
                    maxx = Math.min(maxx + Margin, width - 1);
                    maxy = Math.min(maxy + Margin, height - 1);
                }

                // Mib images.
                // Class 2 pixels are the separations, class 1 the nuclei.
                separations = ImageNew.Same(mib);
                // separations holds 2 where the MIB value is 2 and 0 elsewhere; nuclei holds 1
                // where the MIB value is 1.
                ImageComparator.Compare(mib, "==", 2, 2, 0, separations);
                bbsep = ((DataBufferByte) separations.getRaster().getDataBuffer()).getData();
                nuclei = ImageNew.Same(mib);
                ImageComparator.Compare(mib, "==", 1, 1, 0, nuclei);
                // Labeling the nuclei alone, without the class 2 pixels, gives the Untouching
                // Labels: nuclei cut apart by an annotated line get different labels.
                ufccl.Label(nuclei, 0, false);
                int[] labels = ufccl.Labels1D();
                imlabels = ImageNew.SameInteger(mib);
                ImageConverter.ArrayToImage(labels, imlabels);
                // iblabels is imlabels' own buffer, so the edits below change imlabels in place
                // before it is written again as Labels.
                iblabels = ((DataBufferInt) imlabels.getRaster().getDataBuffer()).getData();
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(imlabels, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Untouching Labels/" + name + ".tif", ImageIO.TIF);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(imlabels, ResultsPath + "/Untouching Labels/" + name + ".tif", ImageIO.TIF);
                }
                imlabels2 = ImageNew.Same(mib, BufferedImage.TYPE_BYTE_GRAY);
                // Untouching Foreground is 0 where there is no label and 255 elsewhere.
                ImageComparator.Compare(imlabels, "==", 0, 0, 255, imlabels2);
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(imlabels2, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Untouching Foreground/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(imlabels2, ResultsPath + "/Untouching Foreground/" + name + ".png", ImageIO.PNG);
                }
                // Complete labels
                BufferedImage imskiz = skiz.Filter(imlabels, sem2, nbCPU);
                // The skiz gives each pixel the label of its zone, and the map holds a distance
                // for each pixel; the loop covers every pixel because the map, the labels and the
                // separations share the image size.
                float[] skizmap = skiz.Map();
                int[] skizlabels = ((DataBufferInt) imskiz.getRaster().getDataBuffer()).getData();
                for (x = 0; x < skizmap.length; x++) {
                    // Annotated separation pixels whose map value is below 3 take their zone's
                    // label, so thin separation lines are absorbed into the nuclei on either side;
                    // the resulting touching labels are written to Labels.
                    if (bbsep[x] != 0 && skizmap[x] < 3) {
                        iblabels[x] = skizlabels[x];
                    }
                }
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(imlabels, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Labels/" + name + ".tif", ImageIO.TIF);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(imlabels, ResultsPath + "/Labels/" + name + ".tif", ImageIO.TIF);
                }
                // Foreground is recomputed from the completed labels, so it includes the absorbed
                // separation pixels.
                ImageComparator.Compare(imlabels, "==", 0, 0, 255, imlabels2);
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(imlabels2, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Foreground/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(imlabels2, ResultsPath + "/Foreground/" + name + ".png", ImageIO.PNG);
                }

                // Cleanup
                separations = allocator.Release(separations);
                nuclei = allocator.Release(nuclei);
                imlabels2 = allocator.Release(imlabels2);
                imskiz = allocator.Release(imskiz);
                labels = null;
                skizmap = null;
                // Recover separations
                bbsep = null;
                // A fresh zeroed byte image receives the separations derived from the completed
                // labels.
                separations = ImageNew.Same(mib, BufferedImage.TYPE_BYTE_GRAY);
                bbsep = ((DataBufferByte) separations.getRaster().getDataBuffer()).getData();
                // Compute nuclei separations
                for (y = 1; y < height - 1; y++) {
                    // Border rows and columns are skipped so that all eight neighbour offsets stay
                    // inside the buffer; border pixels are never marked.
                    pos = y * width + (x = 1);
                    while (x < width - 1) {
                        // n8 + 2*(n4 - n8)
                        if (iblabels[pos] != 0) {
                            // A labeled pixel is marked 255 when any 8-neighbour holds a different
                            // nonzero label. Background neighbours do not count, and both sides of
                            // a meeting line are marked, which makes the line two pixels wide.
                            if (iblabels[pos - 1] != 0 && iblabels[pos - 1] != iblabels[pos]) {
                                // W
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos - 1] != 0 && iblabels[pos - 1] != iblabels[pos]) {
                                // W
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos + 1] != 0 && iblabels[pos + 1] != iblabels[pos]) {
                                // E
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos - width] != 0 && iblabels[pos - width] != iblabels[pos]) {
                                // N
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos + width] != 0 && iblabels[pos + width] != iblabels[pos]) {
                                // S
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos - width - 1] != 0 && iblabels[pos - width - 1] != iblabels[pos]) {
                                // NW
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos - width + 1] != 0 && iblabels[pos - width + 1] != iblabels[pos]) {
                                // NE
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos + width - 1] != 0 && iblabels[pos + width - 1] != iblabels[pos]) {
                                // SW
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos + width + 1] != 0 && iblabels[pos + width + 1] != iblabels[pos]) {
                                // SE
                                bbsep[pos] = (byte) 255;
                            }
                        }
                        x++;
                        pos++;
                    }
                }
                // Every output in this loop is cropped to the same box when Crop is set, so all
                // results for one image line up.
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(separations, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Separations/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(separations, ResultsPath + "/Separations/" + name + ".png", ImageIO.PNG);
                }
                // Cleanup
                bbsep = null;
                separations = allocator.Release(separations);

                // Contours images.
                contours = ImageNew.Same(mib, BufferedImage.TYPE_BYTE_GRAY);
                // Contours use the same neighbour scan, with background counted as a different
                // value.
                bbcontour = ((DataBufferByte) contours.getRaster().getDataBuffer()).getData();
                // Compute nuclei contours
                for (y = 1; y < height - 1; y++) {
                    pos = y * width + (x = 1);
                    while (x < width - 1) {
                        // Any labeled pixel next to background or to another label is marked, so
                        // every object gets its inner boundary, not only touching ones.
                        if (iblabels[pos] != 0) {
                            // n8 + 2*(n4 - n8)
                            if (iblabels[pos - 1] != iblabels[pos]) {
                                // W
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos - 1] != iblabels[pos]) {
                                // W
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos + 1] != iblabels[pos]) {
                                // E
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos - width] != iblabels[pos]) {
                                // N
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos + width] != iblabels[pos]) {
                                // S
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos - width - 1] != iblabels[pos]) {
                                // NW
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos - width + 1] != iblabels[pos]) {
                                // NE
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos + width - 1] != iblabels[pos]) {
                                // SW
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos + width + 1] != iblabels[pos]) {
                                // SE
                                bbcontour[pos] = (byte) 255;
                            }
                        }
                        x++;
                        pos++;
                    }
                }
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(contours, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Contours/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(contours, ResultsPath + "/Contours/" + name + ".png", ImageIO.PNG);
                }
                // Cleanup
                bbcontour = null;
                contours = allocator.Release(contours);

                // The distance map is computed on the MIB grey levels with sem2 and written as
                // float TIFF.
                if (DistanceMap) {
                    // Get distances
                    dmc.ComputeGrayLevel(mib, sem2, true);
                    BufferedImage map = ImageNew.SameFloat(mib);
                    ImageConverter.FloatToImage(dmc.getMontanariMap1D(), map);
                    if (Crop) {
                        BufferedImage crop = ImageNew.SubImage(map, minx, miny, maxx, maxy);
                        ImageIO.Write(crop, ResultsPath + "/Distance Maps/" + name + ".tif", ImageIO.TIF);
                        crop = allocator.Release(crop);
                    } else {
                        ImageIO.Write(map, ResultsPath + "/Distance Maps/" + name + ".tif", ImageIO.TIF);
                    }
                    // Cleanup
                    map = allocator.Release(map);
                }

                // Originals are always written as PNG, whatever their source format.
                if (Crop && im != null) {
                    BufferedImage crop = ImageNew.SubImage(im, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Originals/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else if (im != null) {
                    ImageIO.Write(im, ResultsPath + "/Originals/" + name + ".png", ImageIO.PNG);
                }

                // Only 8-bit and 16-bit grey originals can be stretched, each to its full range;
                // any other type throws, and the catch below skips the rest of this image,
                // including its detection file.
                if (Stretch && im != null) {
                    BufferedImage stretched = null;
                    switch (im.getType()) {
                        case BufferedImage.TYPE_BYTE_GRAY:
                            stretched = dynexp.FilterWithConditions(im, 1, 0.05, -1, 0, 255, nbCPU);
                            break;
                        case BufferedImage.TYPE_USHORT_GRAY:
                            stretched = dynexp.FilterWithConditions(im, 1, 0.05, -1, 0, 65535, nbCPU);
                            break;
                        default:
                            throw new IllegalArgumentException("Image type not supported (yet) for stretching.");
                    }
                    if (Crop) {
                        BufferedImage crop = ImageNew.SubImage(stretched, minx, miny, maxx, maxy);
                        ImageIO.Write(crop, ResultsPath + "/Originals Stretched/" + name + ".png", ImageIO.PNG);
                        crop = allocator.Release(crop);
                    } else {
                        ImageIO.Write(stretched, ResultsPath + "/Originals Stretched/" + name + ".png", ImageIO.PNG);
                    }
                }

                // With Crop, the cropped completed labels are relabeled so the boxes use crop
                // coordinates. Without Crop, the count and boxes come from the labeler's last
                // labeling, which is that of the untouching nuclei.
                if (Detection != null) {
                    if (Crop) {
                        imlabels = ImageNew.SubImage(imlabels, minx, miny, maxx, maxy);
                        ufccl.Label(imlabels, 0, false);
                    }
                    // Components are numbered 1 to nbobj, so the box arrays are read from index 1.
                    nbobj = ufccl.ConnectedComponentsNumber();
                    ufccl.ComputeBoundingBoxes();
                    xmin = ufccl.minx();
                    ymin = ufccl.miny();
                    xmax = ufccl.maxx();
                    ymax = ufccl.maxy();
                    // One PASCAL-style text file per image lists the object count, then each
                    // object's bounding box and the path of the label image.
                    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(ResultsPath + "/Detection/" + name + ".txt"))) {
                        out.write("# Compatible with PASCAL Annotation Version 1.00\n".getBytes("ISO-8859-1"));
                        out.write(("Image filename: \"" + Dataset + "/Originals/" + name + ".png\"\n").getBytes("ISO-8859-1"));
                        out.write(("Image size (X x Y x C): \"" + Dataset + "/Originals/"
                                + imlabels.getWidth() + " x " + imlabels.getHeight() + " x " + imlabels.getRaster().getNumBands() + "\n").getBytes("ISO-8859-1"));
                        out.write(("Objects with ground truth: " + nbobj + " { ").getBytes("ISO-8859-1"));
                        // One class-name entry is written per object in the count line.
                        for (int c = 0; c < nbobj; c++) {
                            out.write(("\n" + Detection + "\" ").getBytes("ISO-8859-1"));
                        }
                        out.write(("}\n\n").getBytes("ISO-8859-1"));
                        for (int c = 1; c <= nbobj; c++) {
                            out.write(("# Details for " + Detection + " " + c + "\n").getBytes("ISO-8859-1"));
                            out.write(("Original label for object " + c + "\"" + Detection + "\": \"" + Detection + "\"\n").getBytes("ISO-8859-1"));
                            out.write(("Bounding box for object " + c + "\"" + Detection + "\" (Xmin, Ymin) - (Xmax, Ymax): (").getBytes("ISO-8859-1"));
                            out.write((xmin[c] + ", " + ymin[c] + ") - (" + xmax[c] + ", " + ymax[c] + ")\n").getBytes("ISO-8859-1"));
                            out.write(("Pixel mask for object " + c + "\"" + Detection + "\": \"").getBytes("ISO-8859-1"));
                            out.write((Dataset + "/Labels/" + name + ".png\"\n\n").getBytes("ISO-8859-1"));
                        }
                        out.close();
                    }
                }
                // Cleanup
                mib = null;
                im = null;
                // imlabels is released here, whether or not Crop replaced it with the cropped
                // copy.
                imlabels = allocator.Release(imlabels);
                // Cleanup
                allocator.ClearAll(true);
            } catch (Exception ex) {
                // Both Exception and Error are caught so that one bad image, even one that runs
                // out of memory, is printed and the loop moves to the next.
                ex.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This version also returns the mapping mask with labels, separations,
     * foreground, contours, etc ...
     *
     * @param Originals A directory containing images to segment (may be null).
     * @param LabelsPath A directory containing label images.
     * @param ResultsPath The resulting directory containing Labels/,
     * Originals/, Contours/, Distance Maps/ Separations/ and Detection/.
     * Important: the name of this directory will be used as the Dataset name.
     * @param nbCPU The number of CPU to use.
     */
    public void LabelsToMultipleOutputs(String Originals,
            String LabelsPath,
            boolean Crop,
            int Margin,
            boolean Stretch,
            boolean DistanceMap,
            String Detection,
            String ResultsPath,
            int nbCPU) {
        // Recover the dataset name.
        File resdir = new File(ResultsPath);
        // The dataset name is the last element of ResultsPath, as in MIBtoLabels.
        String Dataset = resdir.getName();

        resdir = new File(ResultsPath + "/Labels/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }

        resdir = new File(ResultsPath + "/Separations/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }
        resdir = new File(ResultsPath + "/Contours/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }
        resdir = new File(ResultsPath + "/Foreground/");
        if (!resdir.exists()) {
            resdir.mkdirs();
        }

        if (DistanceMap) {
            resdir = new File(ResultsPath + "/Distance Maps/");
            if (!resdir.exists()) {
                resdir.mkdirs();
            }
        }
        if (Originals != null) {
            resdir = new File(ResultsPath + "/Originals/");
            if (!resdir.exists()) {
                resdir.mkdirs();
            }
        }

        if (Stretch) {
            resdir = new File(ResultsPath + "/Originals Stretched/");
            if (!resdir.exists()) {
                resdir.mkdirs();
            }
        }
        if (Detection != null) {
            resdir = new File(ResultsPath + "/Detection/");
            if (!resdir.exists()) {
                resdir.mkdirs();
            }
        }
        // Cleanup
        resdir = null;

        // When null, the images are named after the label images and no original is written.
        File[] originals = Originals == null ? null : new File(Originals).listFiles(FileNameFilters.ImagesPNGorTIF);
        if (Originals != null && (originals == null || originals.length == 0)) {
            throw new IllegalArgumentException(
                    "No images found in '" + Originals + "'");
        }
        if (originals != null) {
            Arrays.sort(originals);
        }
        File[] imLabels = new File(LabelsPath).listFiles(FileNameFilters.ImagesPNGorTIF);
        if (imLabels == null || imLabels.length == 0) {
            throw new IllegalArgumentException("No images found in '" + LabelsPath + "'");
        }
        Arrays.sort(imLabels);

        if (originals != null && originals.length != imLabels.length) {
            throw new IllegalArgumentException("Different number of images in '" + Originals + "' and '" + LabelsPath + "'");
        }
        if (Crop && Margin < 0) {
            throw new IllegalArgumentException("Negative margin for the crop... Moron!");
        }

        BufferedImage mib;
        BufferedImage contours;
        BufferedImage separations;
        BufferedImage imlabels;
        BufferedImage imlabels2;
        byte[] bbsep;
        int[] iblabels;
        byte[] bbcontour;
        int x, y, pos;
        int width, height;
        int nbobj;
        int[] xmin, ymin, xmax, ymax;

        for (int i = 0; i < imLabels.length; i++) {
            try {
                mib = ImageIO.Read(imLabels[i]);
                width = mib.getWidth();
                height = mib.getHeight();
                BufferedImage im = originals == null ? null : ImageIO.Read(originals[i]);
                if (im != null && (im.getWidth() != width || im.getHeight() != height)) {
                    throw new Exception("Images have different dimensions.");
                }
                File source = originals == null ? imLabels[i] : originals[i];
                String name = source.getName().substring(0,
                        source.getName().lastIndexOf('.'));

                int minx = width;
                int miny = height;
                int maxx = 0;
                int maxy = 0;
                // The crop box is found as in MIBtoLabels, but on any nonzero label.
                if (Crop) {
                    // Bounding box of the labeled pixels, of any integer type.
                    DataBuffer bbmib = mib.getRaster().getDataBuffer();
                    pos = 0;
                    for (y = 0; y < height; y++) {
                        x = 0;
                        while (x < width) {
                            // getElem reads byte, short or int buffers alike, so label images of
                            // any integer type are accepted.
                            if (bbmib.getElem(pos) != 0) {
                                if (x < minx) {
                                    minx = x;
                                }
                                if (y < miny) {
                                    miny = y;
                                }
                                if (maxx < x) {
                                    maxx = x;
                                }
                                if (maxy < y) {
                                    maxy = y;
                                }
                            }
                            x++;
                            pos++;
                        }
                    }
                    // Add the requested margin
                    minx = Math.max(0, minx - Margin);
                    miny = Math.max(0, miny - Margin);
                    maxx = Math.min(maxx + Margin, width - 1);
                    maxy = Math.min(maxy + Margin, height - 1);
                }

                // The input is relabeled by the shared labeler, so the written label numbers are
                // the labeler's, not the input's own values.
                ufccl.Label(mib, 0, false);
                int[] labels = ufccl.Labels1D();
                imlabels = ImageNew.SameInteger(mib);
                ImageConverter.ArrayToImage(labels, imlabels);
                // iblabels is imlabels' buffer; nothing below changes it, and it feeds the
                // separation and contour scans.
                iblabels = ((DataBufferInt) imlabels.getRaster().getDataBuffer()).getData();
                imlabels2 = ImageNew.Same(mib, BufferedImage.TYPE_BYTE_GRAY);
                ImageComparator.Compare(imlabels, "==", 0, 0, 255, imlabels2);
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(imlabels, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Labels/" + name + ".tif", ImageIO.TIF);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(imlabels, ResultsPath + "/Labels/" + name + ".tif", ImageIO.TIF);
                }
                ImageComparator.Compare(imlabels, "==", 0, 0, 255, imlabels2);
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(imlabels2, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Foreground/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(imlabels2, ResultsPath + "/Foreground/" + name + ".png", ImageIO.PNG);
                }

                // Cleanup
                imlabels2 = allocator.Release(imlabels2);
                labels = null;
                // Recover separations
                separations = ImageNew.Same(mib, BufferedImage.TYPE_BYTE_GRAY);
                // Separations are derived directly from the labels, since label images carry no
                // annotated separation class.
                bbsep = ((DataBufferByte) separations.getRaster().getDataBuffer()).getData();
                // Compute nuclei separations
                for (y = 1; y < height - 1; y++) {
                    pos = y * width + (x = 1);
                    while (x < width - 1) {
                        // n8 + 2*(n4 - n8)
                        if (iblabels[pos] != 0) {
                            // Same rule as in MIBtoLabels: a pixel touching a different nonzero
                            // label in its 8-neighbourhood is marked, on both sides of each
                            // meeting line.
                            if (iblabels[pos - 1] != 0 && iblabels[pos - 1] != iblabels[pos]) {
                                // W
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos - 1] != 0 && iblabels[pos - 1] != iblabels[pos]) {
                                // W
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos + 1] != 0 && iblabels[pos + 1] != iblabels[pos]) {
                                // E
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos - width] != 0 && iblabels[pos - width] != iblabels[pos]) {
                                // N
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos + width] != 0 && iblabels[pos + width] != iblabels[pos]) {
                                // S
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos - width - 1] != 0 && iblabels[pos - width - 1] != iblabels[pos]) {
                                // NW
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos - width + 1] != 0 && iblabels[pos - width + 1] != iblabels[pos]) {
                                // NE
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos + width - 1] != 0 && iblabels[pos + width - 1] != iblabels[pos]) {
                                // SW
                                bbsep[pos] = (byte) 255;
                            } else if (iblabels[pos + width + 1] != 0 && iblabels[pos + width + 1] != iblabels[pos]) {
                                // SE
                                bbsep[pos] = (byte) 255;
                            }
                        }
                        x++;
                        pos++;
                    }
                }
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(separations, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Separations/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(separations, ResultsPath + "/Separations/" + name + ".png", ImageIO.PNG);
                }
                // Cleanup
                bbsep = null;
                separations = allocator.Release(separations);

                // Contours images.
                contours = ImageNew.Same(mib, BufferedImage.TYPE_BYTE_GRAY);
                bbcontour = ((DataBufferByte) contours.getRaster().getDataBuffer()).getData();
                // Compute nuclei contours
                for (y = 1; y < height - 1; y++) {
                    pos = y * width + (x = 1);
                    while (x < width - 1) {
                        // Contour rule as in MIBtoLabels: background also counts as a different
                        // value.
                        if (iblabels[pos] != 0) {
                            // n8 + 2*(n4 - n8)
                            if (iblabels[pos - 1] != iblabels[pos]) {
                                // W
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos - 1] != iblabels[pos]) {
                                // W
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos + 1] != iblabels[pos]) {
                                // E
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos - width] != iblabels[pos]) {
                                // N
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos + width] != iblabels[pos]) {
                                // S
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos - width - 1] != iblabels[pos]) {
                                // NW
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos - width + 1] != iblabels[pos]) {
                                // NE
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos + width - 1] != iblabels[pos]) {
                                // SW
                                bbcontour[pos] = (byte) 255;
                            } else if (iblabels[pos + width + 1] != iblabels[pos]) {
                                // SE
                                bbcontour[pos] = (byte) 255;
                            }
                        }
                        x++;
                        pos++;
                    }
                }
                if (Crop) {
                    BufferedImage crop = ImageNew.SubImage(contours, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Contours/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else {
                    ImageIO.Write(contours, ResultsPath + "/Contours/" + name + ".png", ImageIO.PNG);
                }
                // Cleanup
                bbcontour = null;
                contours = allocator.Release(contours);

                // Distance maps are computed on the label image itself here rather than on an
                // annotation.
                if (DistanceMap) {
                    // Get distances
                    dmc.ComputeGrayLevel(mib, sem2, true);
                    BufferedImage map = ImageNew.SameFloat(mib);
                    ImageConverter.FloatToImage(dmc.getMontanariMap1D(), map);
                    if (Crop) {
                        BufferedImage crop = ImageNew.SubImage(map, minx, miny, maxx, maxy);
                        ImageIO.Write(crop, ResultsPath + "/Distance Maps/" + name + ".tif", ImageIO.TIF);
                        crop = allocator.Release(crop);
                    } else {
                        ImageIO.Write(map, ResultsPath + "/Distance Maps/" + name + ".tif", ImageIO.TIF);
                    }
                    // Cleanup
                    map = allocator.Release(map);
                }

                if (Crop && im != null) {
                    BufferedImage crop = ImageNew.SubImage(im, minx, miny, maxx, maxy);
                    ImageIO.Write(crop, ResultsPath + "/Originals/" + name + ".png", ImageIO.PNG);
                    crop = allocator.Release(crop);
                } else if (im != null) {
                    ImageIO.Write(im, ResultsPath + "/Originals/" + name + ".png", ImageIO.PNG);
                }

                if (Stretch && im != null) {
                    BufferedImage stretched = null;
                    switch (im.getType()) {
                        case BufferedImage.TYPE_BYTE_GRAY:
                            stretched = dynexp.FilterWithConditions(im, 1, 0.05, -1, 0, 255, nbCPU);
                            break;
                        case BufferedImage.TYPE_USHORT_GRAY:
                            stretched = dynexp.FilterWithConditions(im, 1, 0.05, -1, 0, 65535, nbCPU);
                            break;
                        default:
                            throw new IllegalArgumentException("Image type not supported (yet) for stretching.");
                    }
                    if (Crop) {
                        BufferedImage crop = ImageNew.SubImage(stretched, minx, miny, maxx, maxy);
                        ImageIO.Write(crop, ResultsPath + "/Originals Stretched/" + name + ".png", ImageIO.PNG);
                        crop = allocator.Release(crop);
                    } else {
                        ImageIO.Write(stretched, ResultsPath + "/Originals Stretched/" + name + ".png", ImageIO.PNG);
                    }
                }

                // With Crop the labels are relabeled in crop coordinates; without it, the labeler
                // still holds the labeling made from this label image.
                if (Detection != null) {
                    if (Crop) {
                        imlabels = ImageNew.SubImage(imlabels, minx, miny, maxx, maxy);
                        ufccl.Label(imlabels, 0, false);
                    }
                    nbobj = ufccl.ConnectedComponentsNumber();
                    ufccl.ComputeBoundingBoxes();
                    xmin = ufccl.minx();
                    ymin = ufccl.miny();
                    xmax = ufccl.maxx();
                    ymax = ufccl.maxy();
                    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(ResultsPath + "/Detection/" + name + ".txt"))) {
                        out.write("# Compatible with PASCAL Annotation Version 1.00\n".getBytes("ISO-8859-1"));
                        out.write(("Image filename: \"" + Dataset + "/Originals/" + name + ".png\"\n").getBytes("ISO-8859-1"));
                        out.write(("Image size (X x Y x C): \"" + Dataset + "/Originals/"
                                + imlabels.getWidth() + " x " + imlabels.getHeight() + " x " + imlabels.getRaster().getNumBands() + "\n").getBytes("ISO-8859-1"));
                        out.write(("Objects with ground truth: " + nbobj + " { ").getBytes("ISO-8859-1"));
                        for (int c = 0; c < nbobj; c++) {
                            out.write(("\n" + Detection + "\" ").getBytes("ISO-8859-1"));
                        }
                        out.write(("}\n\n").getBytes("ISO-8859-1"));
                        for (int c = 1; c <= nbobj; c++) {
                            out.write(("# Details for " + Detection + " " + c + "\n").getBytes("ISO-8859-1"));
                            out.write(("Original label for object " + c + "\"" + Detection + "\": \"" + Detection + "\"\n").getBytes("ISO-8859-1"));
                            out.write(("Bounding box for object " + c + "\"" + Detection + "\" (Xmin, Ymin) - (Xmax, Ymax): (").getBytes("ISO-8859-1"));
                            out.write((xmin[c] + ", " + ymin[c] + ") - (" + xmax[c] + ", " + ymax[c] + ")\n").getBytes("ISO-8859-1"));
                            out.write(("Pixel mask for object " + c + "\"" + Detection + "\": \"").getBytes("ISO-8859-1"));
                            out.write((Dataset + "/Labels/" + name + ".png\"\n\n").getBytes("ISO-8859-1"));
                        }
                        out.close();
                    }
                }
                // Cleanup
                mib = null;
                im = null;
                imlabels = allocator.Release(imlabels);
                // Cleanup
                allocator.ClearAll(true);
            } catch (Exception ex) {
                // As in MIBtoLabels, an exception or error skips only the current image.
                ex.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * From label images to MIB input images.
     *
     * @param LabelsPath A directory of images.
     * @param ResultsPath The resulting directory containing MIB images.
     * @param nbCPU The number of CPU to use.
     */
    public void LabelsToMIBinputs(String LabelsPath,
            String ResultsPath,
            int nbCPU) {
        // Create the directory if does not exists.
        File resdir = new File(ResultsPath);
        // The result folder and any missing parents are created; nothing happens if it already
        // exists.
        resdir.mkdirs();

        // Only TIFF label images are read.
        File[] images = new File(LabelsPath).listFiles(FileNameFilters.ImagesTIF);
        if (images != null && 0 < images.length) {
            for (File image : images) {
                try {
                    // Read the image.
                    BufferedImage im = ImageIO.Read(image);
                    // Get file name.
                    String name = image.getName().substring(0, image.getName().lastIndexOf('.'));
                    // Get dimensions.
                    int width = im.getWidth();
                    int height = im.getHeight();

                    // Image to Result.
                    int[] iblabels = ((DataBufferInt) im.getRaster().getDataBuffer()).getData();
                    // Label images must be int-backed. Any other type fails the cast, and the
                    // exception is caught below, skipping that file.
                    BufferedImage result = ImageNew.Same(im, BufferedImage.TYPE_BYTE_GRAY);
                    byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

                    // Binarize the initial image.
                    // Objects get the value 1.
                    ImageComparator.Compare(im, "!=", 0, 1, 0, result);
                    // Separations between labels get the value 2.
                    for (int y = 1; y < height - 1; y++) {
                        // Border rows and columns are skipped so the neighbour offsets stay inside
                        // the buffer; border pixels keep the value set by the binarization.
                        int pos = y * width + 1;
                        for (int x = 1; x < width - 1; x++) {
                            // n8 + 2*(n4 - n8)
                            if (iblabels[pos] != 0) {
                                // Only the side with the larger label is marked 2: where label 3
                                // meets label 5, pixels of 5 become 2 and pixels of 3 stay 1, so
                                // each separation is one pixel wide.
                                if (iblabels[pos - 1] != 0 && (iblabels[pos - 1] < iblabels[pos])) {
                                    // W
                                    bbres[pos] = (byte) 2;
                                } else if (iblabels[pos - 1] != 0 && (iblabels[pos - 1] < iblabels[pos])) {
                                    // W
                                    bbres[pos] = (byte) 2;
                                } else if (iblabels[pos + 1] != 0 && (iblabels[pos + 1] < iblabels[pos])) {
                                    // E
                                    bbres[pos] = (byte) 2;
                                } else if (iblabels[pos - width] != 0 && (iblabels[pos - width] < iblabels[pos])) {
                                    // N
                                    bbres[pos] = (byte) 2;
                                } else if (iblabels[pos + width] != 0 && (iblabels[pos + width] < iblabels[pos])) {
                                    // S
                                    bbres[pos] = (byte) 2;
                                } else if (iblabels[pos - width - 1] != 0 && (iblabels[pos - width - 1] < iblabels[pos])) {
                                    // NW
                                    bbres[pos] = (byte) 2;
                                } else if (iblabels[pos - width + 1] != 0 && (iblabels[pos - width + 1] < iblabels[pos])) {
                                    // NE
                                    bbres[pos] = (byte) 2;
                                } else if (iblabels[pos + width - 1] != 0 && (iblabels[pos + width - 1] < iblabels[pos])) {
                                    // SW
                                    bbres[pos] = (byte) 2;
                                } else if (iblabels[pos + width + 1] != 0 && (iblabels[pos + width + 1] < iblabels[pos])) {
                                    // SE
                                    bbres[pos] = (byte) 2;
                                }
                            }
                            // pos moves with x, so it stays at y*width + x along the row.
                            pos++;
                        }
                    }
                    // Write the result
                    ImageIO.Write(result, ResultsPath + "/" + name + " - MIB.png", ImageIO.PNG);
                    // Cleanup
                    result = allocator.Release(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
            // Cleanup
            allocator.ClearAll(true);
        } else {
            // An empty or missing folder is reported as an error, not skipped.
            throw new IllegalArgumentException("No images found in '" + LabelsPath + "'");
        }
    }

    /**
     * Application example.
     *
     * @param inputdir
     * @param resultdir
     * @throws Exception
     */
    public void Crop(String inputdir, String resultdir) throws Exception {
        // Every subfolder is expected to hold the same number of images, sorted into the same
        // order.
        File[] dirs = new File(inputdir).listFiles(FileFilters.Directories);
        // The first listed folder sets the expected count, and each folder is checked against it
        // for every index.
        int nbImages = dirs[0].listFiles(FileFilters.ImagesPNGorTIF).length;
        for (int i = 0; i < nbImages; i++) {
            int X = -1, Y = -1, SizeX = -1, SizeY = -1;
            for (File dir : dirs) {
                File[] Images = dir.listFiles(FileFilters.ImagesPNGorTIF);
                Arrays.sort(Images);
                if (Images.length != nbImages) {
                    throw new Exception("Images.length != nbImages");
                }
                BufferedImage image = ImageIO.Read(dir + "/" + Images[i].getName());
                // The rectangle is drawn once per image index, on the first folder, and reused for
                // that index in every other folder, so matching images across folders get
                // identical crops.
                if (X == -1 || Y == -1) {
                    // The corner lies in the top-left quarter, for example 0 to 511 for width
                    // 1024; sizes range from 600 to 699 pixels.
                    X = (int) (Math.random() * (image.getWidth() >> 1));
                    Y = (int) (Math.random() * (image.getHeight() >> 1));
                    SizeX = 600 + (int) (Math.random() * 100);
                    SizeY = 600 + (int) (Math.random() * 100);
                }
                BufferedImage crop = ImageNew.SubImageWH(image, X, Y, SizeX, SizeY);
                File resdir = new File(resultdir + "/" + dir.getName());
                if (!resdir.exists()) {
                    resdir.mkdirs();
                }
                ImageIO.Write(crop, resdir.getAbsolutePath() + "/" + Images[i].getName(),
                        (StringToolsImageDV.FindExtension(Images[i].getName()).equalsIgnoreCase("tif")) ? ImageIO.TIF : ImageIO.PNG);
            }
            // A blank line is printed after each image index.
            System.out.println();
        }
    }

    /**
     * Computes the separations between touching labels of an image. The 4
     * direct neighbours are always checked, the diagonal ones only when
     * EightConnex is false.
     *
     * @param image
     * @param EightConnex Neighborhood.
     * @return
     */
    private BufferedImage Separations(BufferedImage image, boolean EightConnex) {
        int width = image.getWidth();
        int height = image.getHeight();
        // w1 and h1 are the last column and row; the guards below keep every neighbour read inside
        // the image.
        int w1 = width - 1;
        int h1 = height - 1;
        // Neighbour offsets are added to the flat index pos = y*width + x; for width 100, up-left
        // is -101 and down-right is +101.
        int offLeft = -1;
        int offUpLeft = -width - 1;
        int offUp = -width;
        int offUpRight = -width + 1;
        int offRight = 1;
        int offDownRight = width + 1;
        int offDown = width;
        int offDownLeft = width - 1;
        BufferedImage result = null;

        // Only 8-bit and 16-bit grey label images are handled; for any other type the method
        // returns null.
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                // Labels
                byte[] labels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                // Result.
                result = ImageNew.Same(image, BufferedImage.TYPE_BYTE_GRAY);
                byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                int pos = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Background pixels are never marked.
                        if (labels[pos] != 0) {
                            byte label = labels[pos];
                            // A pixel is marked 1 when a direct neighbour holds a different
                            // nonzero label; pixels on both sides of a contact are marked.
                            if (((0 < x && labels[pos + offLeft] != 0 && labels[pos + offLeft] != label)
                                    || (x < w1 && labels[pos + offRight] != 0 && labels[pos + offRight] != label)
                                    || (0 < y && labels[pos + offUp] != 0 && labels[pos + offUp] != label)
                                    || (y < h1 && labels[pos + offDown] != 0 && labels[pos + offDown] != label))) {
                                // The diagonal test is reached only when no direct neighbour
                                // matched.
                                bbres[pos] = 1;
                            } else if (!EightConnex
                                    && ((0 < x && 0 < y && labels[pos + offUpLeft] != 0 && labels[pos + offUpLeft] != label)
                                    || (x < w1 && 0 < y && labels[pos + offUpRight] != 0 && labels[pos + offUpRight] != label)
                                    || (x < w1 && y < h1 && labels[pos + offDownRight] != 0 && labels[pos + offDownRight] != label)
                                    || (0 < x && y < h1 && labels[pos + offDownLeft] != 0 && labels[pos + offDownLeft] != label))) {
                                bbres[pos] = 1;
                            }
                        }
                        pos++;
                    }
                }
                // Cleanup
                labels = null;
                bbres = null;
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                // Labels
                short[] slabels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
                // Result.
                result = ImageNew.Same(image, BufferedImage.TYPE_USHORT_GRAY);
                short[] sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
                int pos = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (slabels[pos] != 0) {
                            short label = slabels[pos];
                            if (((0 < x && slabels[pos + offLeft] != 0 && slabels[pos + offLeft] != label)
                                    || (x < w1 && slabels[pos + offRight] != 0 && slabels[pos + offRight] != label)
                                    || (0 < y && slabels[pos + offUp] != 0 && slabels[pos + offUp] != label)
                                    || (y < h1 && slabels[pos + offDown] != 0 && slabels[pos + offDown] != label))) {
                                sbres[pos] = 1;
                            } else if (!EightConnex
                                    && ((0 < x && 0 < y && slabels[pos + offUpLeft] != 0 && slabels[pos + offUpLeft] != label)
                                    || (x < w1 && 0 < y && slabels[pos + offUpRight] != 0 && slabels[pos + offUpRight] != label)
                                    || (x < w1 && y < h1 && slabels[pos + offDownRight] != 0 && slabels[pos + offDownRight] != label)
                                    || (0 < x && y < h1 && slabels[pos + offDownLeft] != 0 && slabels[pos + offDownLeft] != label))) {
                                sbres[pos] = 1;
                            }
                        }
                        pos++;
                    }
                }
                // Cleanup
                slabels = null;
                sbres = null;
                break;
            }
            default:
                break;
        }
        // The result has the input's size, with 1 on separation pixels and 0 elsewhere.
        return result;
    }

    /**
     * Builds MIB-like result images (nuclei and separations) from DAPI images
     * and their contour and background segmentations; optionally rescales the
     * DAPI images by the distance map.
     *
     * @param inputdir
     * @param toFix
     * @param outputdir
     * @param nbCPU
     */
    public void HMS(String inputdir, boolean toFix, String outputdir, int nbCPU) {

        float[] coefficients = new float[512];
        Sigmoid sig = new Sigmoid(1);
        int limit = 23; // The first 23 values are set to 1.
        Arrays.fill(coefficients, 0, limit, 1F);
        for (float f = 5; f >= -5; f -= 0.2F) {
            coefficients[limit++] = sig.Compute(f);
        }
        // The last ones are 0.
        Arrays.fill(coefficients, limit, coefficients.length, 0f);

        // For all original images.
        File[] imFiles = new File(inputdir).listFiles(file -> (file.getName().charAt(0) != '.'
                && !file.getName().contains("DS_Store")
                && file.getName().endsWith("_DAPI.png")));
        // Each file ending "_DAPI.png" is paired with "_class1.png" contours and "_class4.png"
        // background in the same folder.
        for (File imFile : imFiles) {
            try {
                // name keeps its "_DAPI.png" suffix; the output names are built by replacing it.
                String name = imFile.getName();
                BufferedImage dapi = ImageIO.Read(imFile);

                // Segmentation contour.
                BufferedImage contours = ImageIO.Read(inputdir + "/" + name.replace("_DAPI.png", "_class1.png"));
                // max is 255 for 8-bit contours and 65535 otherwise.
                int max = (contours.getType() == BufferedImage.TYPE_BYTE_GRAY) ? 255 : 65_535;
                // Binarize.
                ImageComparator.Compare(contours, "==", 0, 0, max, contours);
                // After binarizing, the contours are inverted, so the regions enclosed by contour
                // lines become nonzero and can be labeled.
                BufferedImage inv = invert.Filter(contours, 1);

                // Recover background segmentation.
                File fileback = new File(inputdir + "/" + name.replace("_DAPI.png", "_class4.png"));
                // Without a background file, nothing is written for this image.
                if (fileback.exists()) {
                    // Fix segmentation borders.
                    HashMap<Integer, Integer> hm = new HashMap<>();
                    // These labels number the components of the inverted contours.
                    ufccl.Label(inv, 0, false);
                    int[] labels = ufccl.Labels1D();
                    // Recover the background (excluded from image processing).
                    BufferedImage imback = ImageIO.Read(fileback);
                    byte[] bbimb;
                    short[] sbimb;
                    // Depending on the image type.
                    switch (imback.getType()) {
                        case BufferedImage.TYPE_BYTE_GRAY:
                            bbimb = ((DataBufferByte) imback.getRaster().getDataBuffer()).getData();
                            for (int idx = 0; idx < bbimb.length; idx++) {
                                if (bbimb[idx] != 0 && labels[idx] != 0) {
                                    // The map's keys collect every component that has a pixel in
                                    // the background segmentation; the stored value plays no part.
                                    hm.put(labels[idx], 0);
                                }
                            }
                            bbimb = null;
                            break;
                        case BufferedImage.TYPE_USHORT_GRAY:
                            sbimb = ((DataBufferUShort) imback.getRaster().getDataBuffer()).getData();
                            for (int idx = 0; idx < sbimb.length; idx++) {
                                if (sbimb[idx] != 0 && labels[idx] != 0) {
                                    hm.put(labels[idx], 0);
                                }
                            }
                            sbimb = null;
                            break;
                        default:
                            throw new IllegalArgumentException("Default");
                    }
                    // Those components are removed from inv, leaving the regions outside the
                    // background.
                    LinkedList<Integer> toDelete = new LinkedList<>(hm.keySet());
                    // Discard CCs with a pixel in the background segmentation.
                    ufccl.DeleteCCs(inv, toDelete);
                    toDelete.clear();
                    // Result estimation.
                    // Get the foreground corresponding to nuclei.
                    BufferedImage foreground = ImageNew.Same(contours);
                    // Where inv is zero the binarized contour value is kept and elsewhere max is
                    // used, so the kept regions and the contour lines form the foreground.
                    ImageComparator.Compare(inv, "==", 0, contours, max, foreground);

                    // Result.
                    BufferedImage result = ImageNew.Same(foreground, BufferedImage.TYPE_BYTE_GRAY);
                    // Nuclei get the value 1.
                    ImageComparator.Compare(foreground, "==", 0, 0, 1, result);

                    // Split the nuclei.
                    ufccl.Label(inv, 0, false);
                    // Remaining regions are relabeled after the deletion and stored as 16-bit
                    // labels for the skiz.
                    BufferedImage nuclei = ImageNew.Same(inv, BufferedImage.TYPE_USHORT_GRAY);
                    ImageConverter.ArrayToImage(ufccl.Labels1D(), nuclei);
                    // The skiz grows each label into its zone.
                    BufferedImage imskiz = skiz.Filter(nuclei, sem2, 0, nbCPU);
                    // The zones are then cut back to the foreground, so contour pixels between
                    // nuclei take the label of their nearest nucleus.
                    ImageComparator.Compare(foreground, "!=", 0, imskiz, 0, imskiz);

                    // With true, only direct neighbours are tested; wherever two grown labels
                    // meet, result gets 2, while nuclei stay 1 and the rest 0.
                    BufferedImage sep = Separations(imskiz, true);
                    // Separation lines get the value 2.
                    ImageComparator.Compare(sep, "==", 0, result, 2, result);
                    // Result.
                    ImageIO.Write(result, outputdir + "/" + name.replace("_DAPI.png", ".png"), ImageIO.PNG);

                    // With toFix, inv is reused to hold max on result background and 0 on nuclei
                    // and separations, and its distance map scales the DAPI background.
                    if (toFix) {
                        // Get distances.
                        ImageComparator.Compare(result, "==", 0, max, 0, inv);
                        dmc.Compute(inv, sem2);
                        float[] map = dmc.getMontanariMap1D();
                        // The DAPI image must be 16-bit grey for this cast.
                        short[] sbdapi = ((DataBufferUShort) dapi.getRaster().getDataBuffer()).getData();
                        // Multiply the background values by the distance map.
                        switch (result.getType()) {
                            case BufferedImage.TYPE_BYTE_GRAY:
                                byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                                for (int idx = 0; idx < bbres.length; idx++) {
                                    if (bbres[idx] == 0) {
                                        // Background values keep only their low 12 bits before
                                        // scaling: 4196 becomes 100, and 1000 with a map value of
                                        // 0.5 becomes 500.
                                        sbdapi[idx] = (short) ((sbdapi[idx] & 0x0FFF) * map[idx]);
                                    }
                                }
                                break;
                            case BufferedImage.TYPE_USHORT_GRAY:
                                short[] sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
                                for (int idx = 0; idx < sbres.length; idx++) {
                                    if (sbres[idx] == 0) {
                                        sbdapi[idx] = (short) ((sbdapi[idx] & 0x0FFF) * map[idx]);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // The rescaled DAPI is written under its original name in outputdir.
                        ImageIO.Write(dapi, outputdir + "/" + name, ImageIO.PNG);
                    }
                    // Cleanup.
                    imback = null;
                    dapi = null;
                    inv = allocator.Release(inv);
                    foreground = allocator.Release(foreground);
                    result = allocator.Release(result);
                    nuclei = allocator.Release(nuclei);
                    imskiz = allocator.Release(imskiz);
                }
            } catch (Exception ex) {
                // A failing image is printed and the next one is tried.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a label image from a nuclei mask and a contours mask: nuclei
     * without contours are labeled, then contour pixels take the label of
     * their skiz zone.
     *
     * @param Nuclei A binary nuclei mask.
     * @param Contours A binary contours mask.
     * @param nbCPU
     * @return
     * @throws java.io.IOException if an error occurred.
     */
    public BufferedImage UnMiscImagestoLabels(BufferedImage Nuclei, BufferedImage Contours, int nbCPU) throws IOException {
        // Both masks must have the same size, because pixel indices are shared below.
        if (!ImageTools.areDimensionsEqual(Nuclei, Contours)) {
            throw new IllegalArgumentException("Different images dimensions.");
        }
        int width = Nuclei.getWidth();
        int height = Nuclei.getHeight();

        // A non-grey mask is replaced by a converted copy. A grey mask passed in is binarized in
        // place to 0 and 1, so the caller's image changes.
        if (Nuclei.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            Nuclei = ImageConverter.Universal(Nuclei, BufferedImage.TYPE_BYTE_GRAY);
        }
        // Nuclei becomes 0 for background and 1 elsewhere.
        ImageComparator.Compare(Nuclei, "==", 0, 0, 1, Nuclei);
        if (Contours.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            Contours = ImageConverter.Universal(Contours, BufferedImage.TYPE_BYTE_GRAY);
        }
        ImageComparator.Compare(Contours, "==", 0, 0, 1, Contours);

        byte[] bbcon = ((DataBufferByte) Contours.getRaster().getDataBuffer()).getData();
        // imSep holds the nuclei with contour pixels removed, so nuclei that touch only through
        // contours are labeled apart.
        BufferedImage imSep = ImageArithmetic.Subtract(Nuclei, Contours, 0, 0);
        System.out.println(ImageTools.areEqual(Nuclei, imSep));

        // Labels without boudaries.
        ufccl.Label(imSep, 0, false);
        // The labels of the interiors fill an int image whose buffer iblabels is then edited in
        // place.
        int[] labels = ufccl.Labels1D();
        // Image of labels.
        BufferedImage imLabels = ImageNew.SameInteger(Nuclei);
        ImageConverter.ArrayToImage(labels, imLabels);
        int[] iblabels = ((DataBufferInt) imLabels.getRaster().getDataBuffer()).getData();

        // Complete labels.
        BufferedImage imskiz = skiz.Filter(imLabels, sem2, nbCPU);
        // The skiz gives every pixel the label of its nearest interior.
        float[] skizmap = skiz.Map();
        int[] skizlabels = ((DataBufferInt) imskiz.getRaster().getDataBuffer()).getData();

        // Debug copies of the skiz map and labels are written to the current working directory on
        // every call.
        ImageIO.Write(ImageConverter.ArrayToImage(skizmap, width, height), "./Skiz_Map.tif", ImageIO.TIF);
        ImageIO.SaveLabels(imskiz, "./Skiz_Labels");
        // Every contour pixel takes its skiz label, with no distance limit, unlike the threshold
        // of 3 in MIBtoLabels.
        for (int x = 0; x < skizmap.length; x++) {
            if (bbcon[x] != 0) {
                iblabels[x] = skizlabels[x];
            }
        }

        // Cleanup
        bbcon = null;
        skizlabels = null;
        iblabels = null;
        labels = null;
        skizmap = null;
        imSep = allocator.Release(imSep);
        imskiz = allocator.Release(imskiz);

        // Cleanup
        allocator.ClearAll(true);

        // The returned image holds the interior labels extended over the contour pixels.
        return imLabels;
    }
}
