package morphology.filters;

import dv.DV;

import images.ImageConverter;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;
import measures.histogram.Histogram;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.thresholding.Binary;

import utils.memory.Allocator;

/**
 * Area Opening
 *
 * Opening a gray level or binary image. The areas of each pixel are sorted in increasing order.
 *
 * Let a Opening of area lambda. Let a total order on pixels. Let im an binary image. Let sort the
 * pixels of the foreground of this binary image. area = AreaOpening
 *
 * for each pixel p of im, in decreasing order if total_order(p) successor p: 1) area[p] <- 0
 * (greatest element) 2) for all pixel p' pixel-adjacent to p: 3) if (area[p'] not in canonical
 * element) Union(p',p) if Area(canonical_element(p))>=lambda then area[canonical_element(p)] = 1
 * else area[p]=0
 */
public class AreaOpening implements MorphoFilter {

    /**
     * Access to a allocator instance.
     *
     * @see Allocator
     */
    private Allocator allocator;
    /**
     * Number of gray levels of the images.
     */
    private int MaxGrayLevel;
    /**
     * Access to a Connected component Labeling instance.
     *
     * @see ConnectedComponentLabeling
     */
    private ConnectedComponentLabeling ccl;
    /**
     * True if adjacency is eightconnex, false is it is 4-connex.
     */
    private boolean EightConnex;
    /**
     * Area value of the opening.
     */
    private int Lambda;
    /**
     * Access to a histogram instance.
     *
     * @see measures.histogram
     */
    private Histogram histogram;
    /**
     * Access to a binary thresholding filter instance.
     *
     * @see processing.thresholding.Binary
     */
    private Binary binary;

    /**
     * Class constructor.
     */
    public AreaOpening() {
        // MaxGrayLevel starts at -1 and is set from the image type in Filter before any sort. The
        // default lambda 1 keeps every pixel at its own level.
        allocator = Allocator.Instance();
        MaxGrayLevel = -1;
        ccl = new UnionFindCcl();
        EightConnex = true;
        Lambda = 1;
        histogram = new Histogram();
        binary = new Binary();
    }

    @Override
    public void Kill() {
        ccl.Kill();
    }

    /**
     * Sets the area size from the structuring element and opens the source image.
     *
     * @param source
     *            source image. Binary or gray levels images.
     * @param se
     *            Structuring element.
     * @param nbCPU
     *            Number of processors to be used.
     * @return area opening image.
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        // Lambda taken from the element stays set for later calls that give no size.
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    /**
     * Sets the area size from the structuring element and opens the source image.
     *
     * @param source
     *            source image. Binary or gray levels images.
     * @param se
     *            Structuring element.
     * @param result
     *            area opening image. Result and source image must have the same type.
     * @param nbCPU
     *            Number of processors to be used.
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Opening the source image.
     *
     * @param source
     *            source image.
     * @return Area Opening image.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Opening the source image.
     *
     * @param source
     *            source image.
     * @param result
     *            Opening image.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        Filter(source, result, Lambda, EightConnex);
    }

    /**
     * Opening of area size.
     *
     * @param source
     *            source image. Binary or gray levels image.
     * @param size
     *            area size.
     * @param EightConnex
     *            neighbor connexity: true = 8-connexity, false = 4-connexity.
     * @return area Opening image.
     */
    public BufferedImage Filter(BufferedImage source, int size, boolean EightConnex) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, size, EightConnex);
        return result;
    }

    /**
     * Opening of size size.
     *
     * @param source
     *            source image. Binary or gray levels image.
     * @param result
     *            area Opening. Result and source image must have the same type.
     * @param size
     *            area size.
     * @param EightConnex
     *            neighbor connexity: true = 8-connexity, false = 4-connexity.
     */
    public void Filter(BufferedImage source, BufferedImage result, int size, boolean EightConnex) {

        // Both images must match in size and type, since the output array of width*height entries
        // is written straight into result.
        if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Image source and result have different types or dimensions.");
        }

        final int width = source.getWidth();
        final int height = source.getHeight();

        // Validates size (at least 1) and stores size and connexity in the fields.
        Parameters(size, EightConnex);

        final int in[][] = new int[height][width];
        // out serves as the union-find forest during the pass and holds the output gray levels
        // afterwards.
        int out[] = allocator.newIntArray(width * height);
        int SortPixels[] = allocator.newIntArray(width * height);

        // Number of possible levels per type: 256, 65536, or 2 for binary. Every pixel value must
        // lie in [0, max-1], since it indexes hist.
        int max;// nb grey levels
        switch (source.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                max = 256;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                max = 65536;
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                max = 2;
                break;
            default:
                throw new IllegalArgumentException("Colored image not supported.");
        }
        // PixelDownSort reads MaxGrayLevel, so it must match this image's type before hist and idx
        // are sized and the sort runs.
        if (max != MaxGrayLevel) {
            MaxGrayLevel = max;
        }
        // One slot per gray level; for 16-bit images that is 65536 ints each.
        int[] hist = allocator.newIntArray(MaxGrayLevel);
        int[] idx = allocator.newIntArray(MaxGrayLevel);

        ImageConverter.ImageToInt(source, in);
        Arrays.fill(out, 0);

        GreyAreaOpening(size, width, height, in, out, EightConnex, SortPixels, hist, idx);
        ImageConverter.ArrayToImage(out, result);

        hist = allocator.Release(hist);
        idx = allocator.Release(idx);
        out = allocator.Release(out);
        SortPixels = allocator.Release(SortPixels);
    }

    /**
     * Not implemented for volumes.
     */
    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Not implemented for volumes.
     */
    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Not implemented for volumes.
     */
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    public void setStructuringElement3D(StructuringElement3D se) {

    }

    /**
     * Sorts the pixel offsets by decreasing gray level (counting sort).
     */
    private void PixelDownSort(int width, int height, final int[][] im, final int[] SortPixels,
            final int[] hist, final int[] idx) {
        int i, j, pos, value;

        Arrays.fill(hist, 0);
        // compute the histogram
        for (j = 0; j < height; j++) {
            for (i = 0; i < width; i++) {
                // A value outside [0, MaxGrayLevel-1] throws ArrayIndexOutOfBoundsException here.
                hist[im[j][i]]++;
            }
        }
        // start index of each gray level, brightest first
        idx[MaxGrayLevel - 1] = 0;
        // Example with 256 levels: hist[255]=3 and hist[254]=2 give idx[255]=0, idx[254]=3,
        // idx[253]=5.
        for (i = MaxGrayLevel - 2; i >= 0; i--) {
            idx[i] = idx[i + 1] + hist[i + 1];
        }
        // place each pixel at its position
        for (j = 0; j < height; j++) {
            for (i = 0; i < width; i++) {
                value = im[j][i];
                pos = idx[value];
                SortPixels[pos] = i + j * width;
                // Advancing the start index keeps the sort stable: pixels of one level stay in
                // raster order, which the neighbour tests in GreyAreaOpening depend on.
                idx[value]++;
            }
        }
    }

    /**
     * Merges the component of the already visited neighbour p into pixel. In opening a negative
     * entry marks a root and holds minus its area; a non-negative entry is the parent's offset. If
     * p's root is already pixel, nothing merges.
     */
    private void Link1(final int[] opening, final int p, int pixel, int lambda) {
        int j, i = p, l, h;
        int root_j;
        // Follows parent offsets until a negative entry, which is the root.
        while (opening[i] >= 0) {
            i = opening[i];
        }
        j = i;
        // reunion
        root_j = j;
        if (j != pixel) {
            l = -opening[j];// Area(root_j)
            // Only components still smaller than lambda are absorbed: their area is added (both
            // values negative) and their root points to pixel, which becomes the new root.
            if (l < lambda) {
                opening[pixel] = opening[pixel] + opening[j];
                opening[j] = pixel;
                j = pixel;// new root
            } else {
                // A neighbour component that already reached lambda is not absorbed and keeps its
                // level; giving pixel area lambda saturates it, so pixels visited later never
                // absorb it either.
                opening[pixel] = -lambda;// Area(pixel) = lambda
            }
        }
        // path compression
        for (i = p; i != root_j;) {
            // Every node from p up to, but not including, root_j is repointed to the final root
            // (pixel after a merge, root_j otherwise).
            h = opening[i];
            opening[i] = j;
            i = h;
        }
    }

    /**
     * Pixels are visited from brightest to darkest; each starts as a root of area 1 and absorbs
     * adjacent, already visited components below lambda. Example: lambda 3 and a lone 200 pixel
     * among 50s. The 200 pixel is visited first, the first adjacent 50 absorbs it, and it ends at
     * 50.
     */
    private void GreyAreaOpening(int lambda, final int width, final int height, final int[][] image,
            final int[] opening, final boolean EightConnex, final int[] SortPixels, final int[] hist,
            final int[] idx) {
        final int imsize = width * height;
        int pixel, i, x, y, gval;

        PixelDownSort(width, height, image, SortPixels, hist, idx);

        for (i = 0; i < imsize; i++) {
            pixel = SortPixels[i];
            // -1 makes the pixel a root of area 1 before any neighbour is linked.
            opening[pixel] = -1;
            x = pixel % width;
            y = pixel / width;
            gval = image[y][x];

            // Neighbours earlier in raster order (left, top, top-left, top-right) are linked at
            // equal level with <=, since the stable sort has already visited them. Later ones
            // (right, bottom and the bottom diagonals) use < because at equal level they are not
            // yet visited and their entries are not yet part of the forest.
            if (x - 1 >= 0) // left pixel
            {
                if (gval <= image[y][x - 1]) {
                    Link1(opening, pixel - 1, pixel, lambda);
                }
            }
            if (x + 1 < width) // right pixel
            {
                // An equal right neighbour comes later in the sort and will link to this pixel
                // itself.
                if (gval < image[y][x + 1]) {
                    Link1(opening, pixel + 1, pixel, lambda);
                }
            }
            if (y - 1 >= 0) // top pixel
            {
                if (gval <= image[y - 1][x]) {
                    Link1(opening, pixel - width, pixel, lambda);
                }
            }
            if (y + 1 < height) // bottom pixel
            {
                if (gval < image[y + 1][x]) {
                    Link1(opening, pixel + width, pixel, lambda);
                }
            }

            if (EightConnex) {
                if ((x - 1 >= 0) && (y - 1 >= 0)) // top-left pixel
                {
                    if (gval <= image[y - 1][x - 1]) {
                        Link1(opening, pixel - 1 - width, pixel, lambda);
                    }
                }
                if ((x + 1 < width) && (y - 1 >= 0)) // top-right pixel
                {
                    if (gval <= image[y - 1][x + 1]) {
                        Link1(opening, pixel + 1 - width, pixel, lambda);
                    }
                }
                if ((x - 1 >= 0) && (y + 1 < height)) // bottom-left pixel
                {
                    if (gval < image[y + 1][x - 1]) {
                        Link1(opening, pixel - 1 + width, pixel, lambda);
                    }
                }
                if ((x + 1 < width) && (y + 1 < height)) // bottom-right pixel
                {
                    if (gval < image[y + 1][x + 1]) {
                        Link1(opening, pixel + 1 + width, pixel, lambda);
                    }
                }
            }// 8-connexity
        }// each sorted pixel

        // Finish by a scanning from color to attribut value
        for (i = imsize - 1; i >= 0; i--) {
            // Reverse sorted order reaches every parent before its children, since a parent is
            // always visited after its children in the forward pass. A root keeps its own gray
            // level; any other pixel copies its parent's level, which is already final.
            pixel = SortPixels[i];
            opening[pixel] =
                    (opening[pixel] < 0) ? image[pixel / width][pixel % width] : opening[opening[pixel]];
        }

    }

    /**
     * Do the brute force method for opening. For each gray value or binary opening, then compute a CCL
     * and remove all area lesser than lambda. You must use this method only for tests.
     *
     * @param source
     *            source image. Binary or gray levels image.
     * @param result
     *            area opening image. Result and source image must have the same type.
     * @param nbCPU
     *            Number of processors to be used.
     */
    public void FilterBruteForce(BufferedImage source, BufferedImage result, int nbCPU) {
        if (ImageTools.isColored(source)) {
            throw new IllegalArgumentException("Only gray level or binary image supported.");
        }
        BufferedImage bin = ImageNew.Same(source);
        final int width = source.getWidth();
        final int height = source.getHeight();

        // Only gray levels present in the source are thresholded, up to the brightest one.
        histogram.Fill(source);
        final int histo[] = histogram.getValues()[0];
        int h, x, y, pos, Max;
        int Labels[], Sizes[];

        switch (source.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                byte[] data = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte[] res = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                byte[] bindata = ((DataBufferByte) bin.getRaster().getDataBuffer()).getData();
                Max = histogram.getMaxColor();
                // For each present level h, foreground pixels of bin in a component of at least
                // Lambda pixels are set to h. Levels rise, so a pixel ends with the highest h at
                // which its component is still large enough.
                for (h = 1; h <= Max; h++) {
                    if (histo[h] > 0) {
                        binary.setThreshold(h);
                        binary.Filter(source, bin, 0);

                        // Labels1D is indexed by raster offset and Sizes by label, which the pos
                        // counter below relies on.
                        ccl.Label(bin, 0, EightConnex);
                        Labels = ccl.Labels1D();
                        Sizes = ccl.Sizes();

                        pos = 0;
                        for (y = 0; y < height; y++) {
                            x = 0;
                            while (x < width) {
                                // & 0xFF reads the byte as unsigned, so any non-zero value counts
                                // as foreground.
                                if (0 < (bindata[pos] & 0xFF)) {
                                    if (Lambda <= Sizes[Labels[pos]]) {
                                        res[pos] = (byte) h;
                                    }
                                }
                                x++;
                                pos++;
                            }
                        }
                    }
                }
            }
                break;
            case BufferedImage.TYPE_USHORT_GRAY: {
                short[] datashort = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                short[] resshort = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
                short[] binshort = ((DataBufferUShort) bin.getRaster().getDataBuffer()).getData();
                Max = histogram.getMaxColor();
                for (h = 1; h <= Max; h++) {
                    if (histo[h] > 0) {
                        binary.setThreshold(h);
                        binary.Filter(source, bin, 0);

                        ccl.Label(bin, 0, EightConnex);
                        Labels = ccl.Labels1D();
                        Sizes = ccl.Sizes();

                        pos = 0;
                        for (y = 0; y < height; y++) {
                            x = 0;
                            while (x < width) {
                                if (0 < (binshort[pos] & 0xFFFF)) {
                                    if (Lambda <= Sizes[Labels[pos]]) {
                                        resshort[pos] = (short) h;
                                    }
                                }
                                x++;
                                pos++;
                            }
                        }

                        Sizes = null;
                        Labels = null;
                    }
                }
            }
                break;
            case BufferedImage.TYPE_BYTE_BINARY: {
                WritableRaster wr = source.getRaster();
                WritableRaster wrr = result.getRaster();

                // Binary images need no threshold loop: one labeling of the source, keeping
                // foreground pixels (sample 1) in components of at least Lambda pixels.
                ccl.Label(source, 0, EightConnex);
                Labels = ccl.Labels1D();
                Sizes = ccl.Sizes();

                pos = 0;
                for (y = 0; y < height; y++) {
                    x = 0;
                    while (x < width) {
                        if (wr.getSample(x, y, 0) == 1) {
                            if (Lambda <= Sizes[Labels[pos]]) {
                                wrr.setSample(x, y, 0, 1);
                            }
                        }
                        x++;
                        pos++;
                    }
                }

                wr = null;
                wrr = null;
            }
                break;
            default:
                throw new Error("Image type not supported => This error musn't occured!");
        }
        bin = allocator.Release(bin);
    }

    /**
     * Choice of pixel adjacency.
     *
     * @param EightConnex
     *            true = 8-adjacency, false = 4-adjacency.
     */
    public void EightConnex(boolean EightConnex) {
        this.EightConnex = EightConnex;
    }

    /**
     * Gets pixel adjacency.
     *
     * @return true is 8-adjacency, false if 4-adjacency.
     */
    public boolean EightConnex() {
        return EightConnex;
    }

    /**
     * Size of the opening.
     *
     * @param Lambda
     *            Size
     */
    public void Lambda(int Lambda) {
        if (Lambda <= 0) {
            throw new IllegalArgumentException("Bad value of argument : value < 1.");
        }
        this.Lambda = Lambda;
    }

    /**
     * Gets size of opening.
     *
     * @return size of opening.
     */
    public int Lambda() {
        return Lambda;
    }

    /**
     * Gets structuring element.
     *
     * @return the structuring element (useless here...)
     */
    @Override
    public StructuringElement getStructuringElement() {
        return null;
    }

    /**
     * Sets the size of opening from the order of the structuring element.
     *
     * @param ES
     */
    @Override
    public void setStructuringElement(StructuringElement ES) {
        // An order below 1 throws IllegalArgumentException; a null element throws
        // NullPointerException.
        Lambda(ES.getOrder());
    }

    /**
     * Set of the internal parameters.
     *
     * @param parameters
     *            Integer: size of opening, Boolean: true = 8-connexity, false = 4-connexity
     */
    @Override
    public void Parameters(Object... parameters) {
        // Expects exactly (Integer size, Boolean eightConnex); other types fail with
        // ClassCastException, nulls with NullPointerException on unboxing.
        if (parameters.length != 2) {
            throw new IllegalArgumentException("Exactly 2 parameters required.");
        }
        Lambda((Integer) parameters[0]);
        EightConnex((Boolean) parameters[1]);
    }

    /**
     *
     * Gets the internal parameters the area opening filter in an object vector.
     *
     * @return elements 1: size of opening, element 2: true = 8-connexity, false = 4-connexity
     */
    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(2);
        params.add(Lambda);
        params.add(EightConnex);
        return params;
    }

    /**
     * Size of the border effects (if there is)
     */
    @Override
    public int BorderEffectSizeX() {
        // Neighbour reads are bounds-checked, so no border band needs excluding on any axis.
        return 0;
    }

    @Override
    public int BorderEffectSizeY() {
        return 0;
    }

    @Override
    public int BorderEffectSizeZ() {
        return 0;
    }

    /**
     * Clone the current instance (with same values for internal parameters.
     *
     * @return the cloned instance.
     */
    @Override
    public MorphoFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
