package measures.cclh;

import arrays.ArrayFeatures;

import dv.DV;

import images.ImageNew;
import images.ImageTools;
import images.SubImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.memory.Allocator;

/**
 * Connected component labeling with a scan-order union-find over a flat label array. During a pass
 * Labels1D holds parent indices (BACKGROUND for background); after BuildLabelArray it holds labels
 * 1..Counter with 0 as background. Sizes and Colors are indexed by label, with slot 0 for
 * background. Bounding boxes are built lazily and reset by each new labeling or import.
 */
public class UnionFindCcl implements ConnectedComponentLabeling {

    private final Allocator allocator = Allocator.Instance();
    private int Width;
    private int Height;
    private int Depth;
    private int Length = -1;
    private int[] Labels1D = null;
    private int[] Sizes = null;
    private Object Colors = null;
    private int Counter = -1;
    /**
     * Negative so it can never collide with a pixel index used as a parent link during a pass.
     */
    private final int BACKGROUND = -2;
    /**
     * Marks "no root found yet" while a pixel's visited neighbours are merged; it is never stored
     * in Labels1D because add() replaces it.
     */
    private final int NOROOT = -1;
    private int[] minx;
    private int[] miny;
    private int[] maxx;
    private int[] maxy;
    private ArrayFeatures AF = new ArrayFeatures();

    /**
     * Releases the buffers used by this labeling.
     */
    @Override
    public void Kill() {
        // The release results are stored back so no stale reference is kept to the returned
        // arrays.
        Labels1D = allocator.Release(Labels1D);
        Sizes = allocator.Release(Sizes);
        Colors = null;
        minx = miny = maxx = maxy = null;
        AF = null;
    }

    /**
     * Imports the labels stored in the given image.
     *
     * @param Original Image containing labels.
     */
    @Override
    public void ImportLabels(BufferedImage Original) {
        switch (Original.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_BYTE:
                ImportLabels(((DataBufferByte) Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight());
                break;
            case DataBuffer.TYPE_USHORT:
                ImportLabels(((DataBufferUShort) Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight());
                break;
            case DataBuffer.TYPE_INT:
                ImportLabels(((DataBufferInt) Original.getRaster().getDataBuffer()).getData(), Original.getWidth(), Original.getHeight());
                break;
            default:
                throw new IllegalArgumentException("DataBuffer encoding not supported.");
        }
    }

    /**
     * Given labels given as byte[] is copied for further calculation.
     *
     * @param Labels Labels.
     * @param Width Width
     * @param Height Height.
     */
    @Override
    public void ImportLabels(byte[] Labels, int Width, int Height) {
        ImportLabels(Labels, Width, Height, 1);
    }

    /**
     * Given labels given as byte[] is copied for further calculation.
     *
     * @param Labels Labels.
     * @param Width Width
     * @param Height Height.
     * @param Depth Depth.
     */
    @Override
    public void ImportLabels(byte[] Labels, int Width, int Height, int Depth) {
        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        this.Length = Labels.length;
        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        for (int i = 0; i < Length; ++i) {
            // Masking reads bytes as unsigned, so 0xFF becomes label 255 and not -1.
            Labels1D[i] = Labels[i] & 0xff;
        }

        // Counter is taken from the raw input maximum. Sizes is then indexed by the masked value,
        // so a byte label at or above 128 can exceed Counter + 1 slots if Maximum compares signed
        // bytes.
        this.Counter = AF.Maximum(Labels);
        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        }

        // Imported labels are counted as given; they are not checked to be consecutive, so unused
        // label values keep size 0.
        Arrays.fill(Sizes, 0);
        for (int I = 0; I < Length; ++I) {
            Sizes[Labels1D[I]] += 1;
        }
    }

    /**
     * Given labels given as short[] is copied for further calculation.
     *
     * @param Labels Labels.
     * @param Width Width.
     * @param Height Height.
     */
    @Override
    public void ImportLabels(short[] Labels, int Width, int Height) {
        ImportLabels(Labels, Width, Height, 1);
    }

    /**
     * Given labels given as short[] is copied for further calculation.
     *
     * @param Labels Labels.
     * @param Width Width.
     * @param Height Height.
     * @param Depth Depth.
     */
    @Override
    public void ImportLabels(short[] Labels, int Width, int Height, int Depth) {
        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        this.Length = Labels.length;

        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        for (int i = 0; i < Length; ++i) {
            // Masking reads shorts as unsigned, so 0xFFFF becomes 65535.
            this.Labels1D[i] = Labels[i] & 0xffff;
        }

        this.Counter = AF.Maximum(Labels);
        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        }

        Arrays.fill(Sizes, 0);
        for (int I = 0; I < Length; ++I) {
            Sizes[Labels1D[I]] += 1;
        }
    }

    /**
     * Given labels given as int[] is copied for further calculation.
     *
     * @param Labels Labels.
     * @param Width Width.
     * @param Height Height.
     */
    @Override
    public void ImportLabels(int[] Labels, int Width, int Height) {
        ImportLabels(Labels, Width, Height, 1);
    }

    /**
     * Given labels given as int[] is copied for further calculation.
     *
     * @param Labels
     * @param Width
     * @param Height
     * @param Depth
     */
    @Override
    public void ImportLabels(int[] Labels, int Width, int Height, int Depth) {
        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        this.Length = Labels.length;

        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        // Int labels are copied directly and must be non-negative, since they index Sizes.
        System.arraycopy(Labels, 0, this.Labels1D, 0, Length);

        this.Counter = AF.Maximum(Labels);
        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        }

        Arrays.fill(Sizes, 0);
        for (int I = 0; I < Length; ++I) {
            Sizes[Labels1D[I]] += 1;
        }
    }

    /**
     * Labels a one dimensional array: consecutive equal values form a
     * component.
     *
     * @param Original
     * @param Background
     * @return Number of connected components.
     */
    public int Label(int[] Original, int Background) {
        // Simple run labeling, not union-find: each run of equal non-background values gets the
        // next label. Two separate runs with the same value get different labels. An empty array
        // makes Original[0] throw.
        this.Width = this.Length = Original.length;
        this.Height = 1;
        this.Depth = 1;

        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }
        Arrays.fill(this.Labels1D, 0);

        int root = 0;
        int x = 0;
        if (Original[x] == Background) {
            this.Labels1D[x++] = 0;
        } else {
            this.Labels1D[x++] = ++root;
        }

        while (x < Length) {
            int val = Original[x];
            if (val == Background) {
                this.Labels1D[x++] = 0;
            } else if (val == Original[x - 1]) {
                this.Labels1D[x++] = root;
            } else {
                this.Labels1D[x++] = ++root;
            }
        }

        // Labels are consecutive from 1, so the maximum is the component count.
        int max = AF.Maximum(Labels1D);
        if (this.Sizes == null || max + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(max + 1);
        } else {
            // Sizes is only cleared when kept; a new array from the allocator is assumed zeroed.
            Arrays.fill(this.Sizes, 0);
        }
        this.Colors = null;
        Colors = new int[max + 1];
        int[] colors = (int[]) this.Colors;
        for (x = 0; x < Length; ++x) {
            int val = Labels1D[x];
            Sizes[val]++;
            colors[val] = Original[x];
        }
        colors = null;
        this.Counter = this.Sizes.length - 1;
        return Counter;
    }

    /**
     * Labels a gray level or binary image.
     *
     * @param Original Original image.
     * @param Background Background value.
     * @param EightConnex Eight connexity or four connexity.
     * @return Number of connected components.
     */
    @Override
    public int Label(BufferedImage Original, int Background, boolean EightConnex) {
        // Color images are rejected; only one band is read as the pixel value.
        if (ImageTools.isColored(Original)) {
            throw new IllegalArgumentException("Only gray level or binary images supported.");
        } else {
            Width = Original.getWidth();
            Height = Original.getHeight();
            Depth = 1;
            Length = Width * Height;

            // The switch routes each storage type to the matching typed overload, which reads the
            // buffer directly. Only packed binary images are labeled here through the raster.
            switch (Original.getType()) {
                case BufferedImage.TYPE_CUSTOM:
                    switch (Original.getRaster().getDataBuffer().getDataType()) {
                        case DataBuffer.TYPE_INT:
                            return Label(((DataBufferInt) Original.getRaster().getDataBuffer()).getData(), Width, Height, Background, EightConnex);
                        case DataBuffer.TYPE_FLOAT:
                            return Label(((DataBufferFloat) Original.getRaster().getDataBuffer()).getData(), Width, Height, Background, EightConnex);
                        case DataBuffer.TYPE_DOUBLE:
                            return Label(((DataBufferDouble) Original.getRaster().getDataBuffer()).getData(), Width, Height, Background, EightConnex);
                        default:
                            throw new IllegalArgumentException("Unsupported DataBuffer type.");
                    }
                case BufferedImage.TYPE_BYTE_GRAY:
                    // Background is narrowed to byte, so for example 255 becomes (byte) -1 and
                    // still matches stored 0xFF pixels.
                    return Label(((DataBufferByte) Original.getRaster().getDataBuffer()).getData(), Width, Height, (byte) Background, EightConnex);
                case BufferedImage.TYPE_USHORT_GRAY:
                    return Label(((DataBufferUShort) Original.getRaster().getDataBuffer()).getData(), Width, Height, (short) Background, EightConnex);
                case BufferedImage.TYPE_BYTE_BINARY: {
                    minx = miny = maxx = maxy = null;

                    if (this.Labels1D == null || this.Labels1D.length != Length) {
                        Labels1D = allocator.Release(Labels1D);
                        Labels1D = allocator.newIntArray(Length);
                    }

                    Arrays.fill(Labels1D, 0);

                    // Offsets of the already visited neighbours
                    int pos = 0;
                    // Offsets are relative indices advanced together with pos, so px, py, pxy and
                    // pyx always point at the left, top, top-right and top-left neighbours of pos.
                    // They may be negative at the start; the x/y guards stop them being read
                    // there.
                    int px = -1; // x-1
                    int py = -Width; // y-1
                    int pxy = -Width + 1; // x+1,y-1
                    int pyx = -Width - 1; // x-1,y-1

                    WritableRaster wr = Original.getRaster();
                    pos = 0;
                    for (int y = 0; y < Height; y++) {
                        for (int x = 0; x < Width; x++) {
                            // Samples are read through the raster because packed binary pixels do
                            // not map one byte per pixel, unlike the other cases that index the
                            // data buffer directly.
                            if (wr.getSample(x, y, 0) == Background) {
                                add(pos, BACKGROUND);
                            } else {
                                int root = NOROOT;
                                int v = wr.getSample(x, y, 0);
                                // Two pixels join only when their values are equal, so adjacent
                                // regions of different gray values get different labels, not just
                                // foreground against background.
                                if (x > 0 && wr.getSample(x - 1, y, 0) == v) {
                                    root = union(find(px), root);
                                }
                                if (y > 0 && wr.getSample(x, y - 1, 0) == v) {
                                    root = union(find(py), root);
                                }
                                if (EightConnex) {
                                    if (x > 0 && y > 0 && wr.getSample(x - 1, y - 1, 0) == v) {
                                        root = union(find(pyx), root);
                                    }
                                    // Test x < Width - 1 keeps the top-right neighbour from
                                    // wrapping to the first pixel of the current row.
                                    if (x < Width - 1 && y > 0 && wr.getSample(x + 1, y - 1, 0) == v) {
                                        root = union(find(pxy), root);
                                    }
                                }
                                add(pos, root);
                            }
                            pos++;
                            px++;
                            py++;
                            pxy++;
                            pyx++;
                        }
                    }

                    // Counter is the number of components, so Sizes needs Counter + 1 slots to
                    // include background at index 0.
                    this.Counter = BuildLabelArray();
                    if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
                        Sizes = allocator.Release(Sizes);
                        Sizes = allocator.newIntArray(Counter + 1);
                    } else {
                        Arrays.fill(this.Sizes, 0);
                    }
                    this.Colors = null;
                    // One entry per label; for each label it keeps the value of the last pixel
                    // scanned with it, which is the component's shared value since all its pixels
                    // are equal.
                    this.Colors = new byte[Sizes.length];
                    byte[] colors = (byte[]) this.Colors;

                    pos = 0;
                    for (int y = 0; y < Height; y++) {
                        for (int x = 0; x < Width; x++, pos++) {
                            int v = Labels1D[pos];
                            Sizes[v]++;
                            colors[v] = (byte) wr.getSample(x, y, 0);
                        }
                    }
                    colors = null;
                    wr = null;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported image type.");
            }
        }
        return Counter;
    }

    /**
     * Labels the given int array.
     *
     * @param Original Original binary or gray scale values.
     * @param Background Background value.
     * @param Width Width.
     * @param Height Height.
     * @param EightConnex Eight connexity or four connexity.
     * @return Number of connected components.
     */
    @Override
    public int Label(int[] Original, int Width, int Height, int Background, boolean EightConnex) {
        // Product is checked against the array length so the flat offsets line up with rows. Width
        // * Height can overflow int for very large inputs.
        if (Width * Height != Original.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> "
                    + "Width * Height != Original.length.");
        }
        this.Width = Width;
        this.Height = Height;
        this.Depth = 1;
        this.Length = Original.length;
        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        Arrays.fill(Labels1D, 0);

        // Offsets of the already visited neighbours
        int pos = 0;
        int px = -1; // x-1
        int py = -Width; // y-1
        int pxy = -Width + 1; // x+1,y-1
        int pyx = -Width - 1; // x-1,y-1

        int x, y;
        for (y = 0; y < Height; y++) {
            for (x = 0; x < Width; x++) {

                if (Original[pos] == Background) {
                    add(pos, BACKGROUND);
                } else {
                    int root = NOROOT;
                    int v = Original[pos];

                    // With 4-connectivity only left and top are merged; 8-connectivity adds both
                    // upper diagonals. The bottom neighbours are handled when the scan reaches
                    // them.
                    if (0 < x && Original[px] == v) {
                        root = union(find(px), root);
                    }
                    if (0 < y && Original[py] == v) {
                        root = union(find(py), root);
                    }
                    if (EightConnex) {
                        if (0 < x && 0 < y && Original[pyx] == v) {
                            root = union(find(pyx), root);
                        }
                        if (x < Width - 1 && 0 < y && Original[pxy] == v) {
                            root = union(find(pxy), root);
                        }
                    }
                    add(pos, root);
                }

                pos++;
                px++;
                py++;
                pxy++;
                pyx++;
            }
        }
        // Resolve the forest into consecutive labels before Sizes and Colors are filled, because
        // both are indexed by final label.
        this.Counter = BuildLabelArray();

        // The existing Sizes array is reused when the label count is unchanged, so it must be
        // zeroed before counting.
        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        } else {
            Arrays.fill(this.Sizes, 0);
        }

        this.Colors = null;
        // Colors is replaced rather than reused, so an array returned earlier by Colors() keeps
        // the old values.
        Colors = new int[Sizes.length];

        int[] colors = (int[]) this.Colors;
        for (pos = 0; pos < Length; pos++) {
            int v = Labels1D[pos];
            Sizes[v]++;
            colors[v] = Original[pos];
        }
        colors = null;
        return Counter;
    }

    /**
     * Labels the given byte array.
     *
     * @param Original Original binary or gray scale values.
     * @param Background Background value.
     * @param Width Width.
     * @param Height Height.
     * @param EightConnex Eight connexity or four connexity.
     * @return Number of connected components.
     */
    @Override
    public int Label(byte[] Original, int Width, int Height, byte Background, boolean EightConnex) {
        if (Width * Height != Original.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> "
                    + "Width * Height != Original.length.");
        }

        this.Width = Width;
        this.Height = Height;
        this.Depth = 1;
        this.Length = Original.length;
        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        Arrays.fill(Labels1D, 0);

        // Offsets of the already visited neighbours
        int pos = 0;
        int px = -1; // x-1
        int py = -Width; // y-1
        int pxy = -Width + 1; // x+1,y-1
        int pyx = -Width - 1; // x-1,y-1

        for (int y = 0; y < Height; y++) {
            for (int x = 0; x < Width; x++) {
                if (Original[pos] == Background) {
                    add(pos, BACKGROUND);
                } else {
                    int root = NOROOT;
                    byte v = Original[pos];
                    if (0 < x && Original[px] == v) {
                        root = union(find(px), root);
                    }
                    if (0 < y && Original[py] == v) {
                        root = union(find(py), root);
                    }
                    if (EightConnex) {
                        if (0 < x && 0 < y && Original[pyx] == v) {
                            root = union(find(pyx), root);
                        }
                        if (x < Width - 1 && 0 < y && Original[pxy] == v) {
                            root = union(find(pxy), root);
                        }
                    }
                    add(pos, root);
                }
                pos++;
                px++;
                py++;
                pxy++;
                pyx++;
            }
        }
        this.Counter = BuildLabelArray();
        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        } else {
            Arrays.fill(this.Sizes, 0);
        }

        this.Colors = null;
        Colors = new byte[Sizes.length];

        byte[] colors = (byte[]) this.Colors;

        for (pos = 0; pos < Length; pos++) {
            int v = Labels1D[pos];
            Sizes[v]++;
            colors[v] = Original[pos];
        }
        colors = null;
        return Counter;
    }

    /**
     * Labels the given short array.
     *
     * @param Original
     * @param Width
     * @param Height
     * @param Background
     * @param EightConnex
     * @return Number of connected components.
     */
    @Override
    public int Label(short[] Original, int Width, int Height, short Background, boolean EightConnex) {
        if (Width * Height != Original.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> "
                    + "Width * Height != Original.length.");
        }

        this.Width = Width;
        this.Height = Height;
        this.Depth = 1;
        this.Length = Original.length;
        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        Arrays.fill(Labels1D, 0);

        // Offsets of the already visited neighbours
        int pos = 0;
        int px = -1; // x-1
        int py = -Width; // y-1
        int pxy = -Width + 1; // x+1,y-1
        int pyx = -Width - 1; // x-1,y-1

        for (int y = 0; y < Height; y++) {
            for (int x = 0; x < Width; x++) {
                if (Original[pos] == Background) {
                    add(pos, BACKGROUND);
                } else {
                    int root = NOROOT;
                    short v = Original[pos];
                    if (0 < x && Original[px] == v) {
                        root = union(find(px), root);
                    }
                    if (0 < y && Original[py] == v) {
                        root = union(find(py), root);
                    }
                    if (EightConnex) {
                        if (0 < x && 0 < y && Original[pyx] == v) {
                            root = union(find(pyx), root);
                        }
                        if (x < Width - 1 && 0 < y && Original[pxy] == v) {
                            root = union(find(pxy), root);
                        }
                    }
                    add(pos, root);
                }

                pos++;

                px++;
                py++;
                pxy++;
                pyx++;
            }
        }

        this.Counter = BuildLabelArray();

        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        } else {
            Arrays.fill(this.Sizes, 0);
        }

        this.Colors = null;
        Colors = new short[Sizes.length];

        short[] colors = (short[]) this.Colors;

        for (pos = 0; pos < Length; pos++) {
            int v = Labels1D[pos];
            Sizes[v]++;
            colors[v] = Original[pos];
        }
        colors = null;
        return Counter;
    }

    /**
     * Labels the given double array.
     *
     * @param Original
     * @param Width
     * @param Height
     * @param Background
     * @param EightConnex
     * @return Number of connected components.
     */
    public int Label(double[] Original, int Width, int Height, double Background, boolean EightConnex) {
        if (Width * Height != Original.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> "
                    + "Width * Height != Original.length.");
        }

        this.Width = Width;
        this.Height = Height;
        this.Depth = 1;
        this.Length = Original.length;
        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        Arrays.fill(Labels1D, 0);

        // Offsets of the already visited neighbours
        int pos = 0;
        int px = -1; // x-1
        int py = -Width; // y-1
        int pxy = -Width + 1; // x+1,y-1
        int pyx = -Width - 1; // x-1,y-1

        for (int y = 0; y < Height; y++) {
            for (int x = 0; x < Width; x++) {
                if (Original[pos] == Background) {
                    add(pos, BACKGROUND);
                } else {
                    int root = NOROOT;
                    double v = Original[pos];
                    if (0 < x && Original[px] == v) {
                        root = union(find(px), root);
                    }
                    if (0 < y && Original[py] == v) {
                        root = union(find(py), root);
                    }
                    if (EightConnex) {
                        if (0 < x && 0 < y && Original[pyx] == v) {
                            root = union(find(pyx), root);
                        }
                        if (x < Width - 1 && 0 < y && Original[pxy] == v) {
                            root = union(find(pxy), root);
                        }
                    }
                    add(pos, root);
                }
                pos++;
                px++;
                py++;
                pxy++;
                pyx++;
            }
        }

        this.Counter = BuildLabelArray();

        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        } else {
            Arrays.fill(this.Sizes, 0);
        }

        this.Colors = null;
        Colors = new double[Sizes.length];

        double[] colors = (double[]) this.Colors;

        for (pos = 0; pos < Length; pos++) {
            int v = Labels1D[pos];
            Sizes[v]++;
            colors[v] = Original[pos];
        }

        colors = null;
        return Counter;
    }

    /**
     * Labels the given float array.
     *
     * @param Original
     * @param Width
     * @param Height
     * @param Background
     * @param EightConnex
     * @return Number of connected components.
     */
    public int Label(float[] Original, int Width, int Height, float Background, boolean EightConnex) {
        if (Width * Height != Original.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> "
                    + "Width * Height != Original.length.");
        }

        this.Width = Width;
        this.Height = Height;
        this.Depth = 1;
        this.Length = Original.length;

        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        Arrays.fill(Labels1D, 0);

        // Offsets of the already visited neighbours
        int pos = 0;
        int px = -1; // x-1
        int py = -Width; // y-1
        int pxy = -Width + 1; // x+1,y-1
        int pyx = -Width - 1; // x-1,y-1

        for (int y = 0; y < Height; y++) {
            for (int x = 0; x < Width; x++) {
                if (Original[pos] == Background) {
                    add(pos, BACKGROUND);
                } else {
                    int root = NOROOT;
                    float v = Original[pos];
                    if (0 < x && Original[px] == v) {
                        root = union(find(px), root);
                    }
                    if (0 < y && Original[py] == v) {
                        root = union(find(py), root);
                    }
                    if (EightConnex) {
                        if (0 < x && 0 < y && Original[pyx] == v) {
                            root = union(find(pyx), root);
                        }
                        if (x < Width - 1 && 0 < y && Original[pxy] == v) {
                            root = union(find(pxy), root);
                        }
                    }
                    add(pos, root);
                }

                pos++;
                px++;
                py++;
                pxy++;
                pyx++;
            }
        }

        this.Counter = BuildLabelArray();

        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        } else {
            Arrays.fill(this.Sizes, 0);
        }

        this.Colors = null;
        Colors = new float[Sizes.length];

        float[] colors = (float[]) this.Colors;

        for (pos = 0; pos < Length; pos++) {
            int v = Labels1D[pos];
            Sizes[v]++;
            colors[v] = Original[pos];
        }

        colors = null;
        return Counter;
    }

    /**
     * Labels a single channel DV volume.
     *
     * @param Original Original volume.
     * @param Background Background value.
     * @param TwentySixConnex Twenty-six connexity or six connexity.
     * @return Number of connected components.
     */
    @Override
    public int Label(DV Original, int Background, boolean TwentySixConnex) {
        // Only single-channel volumes are labeled, and only channel 0's buffer is read.
        if (Original.Channel != 1) {
            throw new IllegalArgumentException("DV with multiple channels => "
                    + "Not supported.");
        }

        // Type is matched against a bit depth; 8, 16 and 32 select the byte, short and int volume
        // overloads.
        switch (Original.Type) {
            case DV.TYPE_BYTE_GRAY:
                return Label(Original.getDataBufferByte(0), Original.SizeX, Original.SizeY, Original.SizeZ, (byte) Background, TwentySixConnex);
            case DV.TYPE_SHORT_GRAY:
                return Label(Original.getDataBufferShort(0), Original.SizeX, Original.SizeY, Original.SizeZ, (short) Background, TwentySixConnex);
            case DV.TYPE_INT_GRAY:
                return Label(Original.getDataBufferInt(0), Original.SizeX, Original.SizeY, Original.SizeZ, Background, TwentySixConnex);
            default:
                throw new IllegalArgumentException("DV type not supported.");
        }
    }

    /**
     * Labels the given int volume.
     *
     * @param Original Original binary or gray scale values.
     * @param Background Background value.
     * @param Width Width.
     * @param Height Height.
     * @param Depth Depth.
     * @param TwentySixConnex Twenty-six connexity or six connexity.
     * @return Number of connected components.
     */
    @Override
    public int Label(int[] Original, int Width, int Height, int Depth, int Background, boolean TwentySixConnex) {
        // Width * Height * Depth may overflow int for large volumes before the comparison.
        if (Width * Height * Depth != Original.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> "
                    + "Width * Height * Depth != Original.length.");
        }

        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        this.Length = Original.length;

        // Used to keep +1 x and +1 y neighbours from wrapping across a row or slice edge.
        int wm1 = Width - 1;
        int hm1 = Height - 1;

        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        Arrays.fill(Labels1D, 0);

        // Offsets of the already visited neighbours
        int px = -1; // x-1
        int py = -Width; // y-1
        // py - px = -Width + 1, the top-right neighbour. For example with Width 10, pxy is -9 and
        // pyx is -11.
        int pxy = py - px; // x+1,y-1
        int pyx = py + px; // x-1,y-1
        // One full slice back. For example Width 10 and Height 5 give pz = -50.
        int pz = -Width * Height; // z-1
        int pzx = pz + px;
        int pzy = pz + py;
        int pzxy = pz + pxy;
        int pzyx = pz + pyx;
        // pz - px = pz + 1, the x+1 neighbour in the previous slice.
        int pxz = pz - px;
        // pz - py = pz + Width, the y+1 neighbour in the previous slice. It is visited because the
        // whole previous slice is already scanned.
        int pyz = pz - py;
        // pz + Width - 1, the x-1, y+1 neighbour in the previous slice.
        int pxyz = pz - py + px;
        // pz + Width + 1, the x+1, y+1 neighbour in the previous slice.
        int pyxz = pz - py - px;

        // Here pos is added to fixed offsets at each access instead of advancing separate
        // neighbour indices as in 2D.
        int pos = 0;
        for (int z = 0; z < Depth; z++) {
            for (int y = 0; y < Height; y++) {
                for (int x = 0; x < Width; x++) {
                    if (Original[pos] == Background) {
                        add(pos, BACKGROUND);
                    } else {
                        int root = NOROOT;
                        int v = Original[pos];
                        // x-1 y z
                        if (0 < x && Original[pos + px] == v) {
                            root = union(find(pos + px), root);
                        }
                        // x y-1 z
                        if (0 < y && Original[pos + py] == v) {
                            root = union(find(pos + py), root);
                        }
                        // x y z-1
                        if (0 < z && Original[pos + pz] == v) {
                            root = union(find(pos + pz), root);
                        }
                        // 6-connectivity only merges the three face neighbours above;
                        // 26-connectivity also merges the 4 in-slice diagonals and all 9 voxels of
                        // the previous slice, visited before this voxel.
                        if (TwentySixConnex) {
                            if (0 < y) {
                                // x-1 y-1 z
                                if (0 < x && Original[pos + pyx] == v) {
                                    root = union(find(pos + pyx), root);
                                }
                                // x+1 y-1 z
                                if (x < wm1 && Original[pos + pxy] == v) {
                                    root = union(find(pos + pxy), root);
                                }
                            }

                            if (0 < z) {
                                if (0 < y) {
                                    // x-1 y-1 z-1
                                    if (0 < x && Original[pos + pzyx] == v) {
                                        root = union(find(pos + pzyx), root);
                                    }
                                    // x y-1 z-1
                                    if (Original[pos + pzy] == v) {
                                        root = union(find(pos + pzy), root);
                                    }
                                    // x+1 y-1 z-1
                                    if (x < wm1 && Original[pos + pzxy] == v) {
                                        root = union(find(pos + pzxy), root);
                                    }
                                }
                                // x-1 y z-1
                                if (0 < x && Original[pos + pzx] == v) {
                                    root = union(find(pos + pzx), root);
                                }

                                // x+1 y z-1
                                if (x < wm1 && Original[pos + pxz] == v) {
                                    root = union(find(pos + pxz), root);
                                }
                                // A y+1 neighbour can only be taken from the previous slice, since
                                // that row of the current slice has not been scanned yet.
                                if (y < hm1) {
                                    // x-1 y+1 z-1
                                    if (0 < x && Original[pos + pxyz] == v) {
                                        root = union(find(pos + pxyz), root);
                                    }

                                    // x y+1 z-1
                                    if (Original[pos + pyz] == v) {
                                        root = union(find(pos + pyz), root);
                                    }

                                    // x+1 y+1 z-1
                                    if (x < wm1 && Original[pos + pyxz] == v) {
                                        root = union(find(pos + pyxz), root);
                                    }
                                }

                            }
                        }
                        add(pos, root);
                    }
                    pos++;
                }
            }
        }

        this.Counter = BuildLabelArray();

        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        } else {
            Arrays.fill(this.Sizes, 0);
        }

        this.Colors = null;
        Colors = new int[Sizes.length];

        int[] colors = (int[]) this.Colors;

        for (pos = 0; pos < Length; pos++) {
            int v = Labels1D[pos];
            Sizes[v]++;
            colors[v] = Original[pos];
        }

        colors = null;
        return this.Counter;
    }

    /**
     * Labels the given byte volume.
     *
     * @param Original Original binary or gray scale values.
     * @param Background Background value.
     * @param Width Width.
     * @param Height Height.
     * @param Depth Depth.
     * @param TwentySixConnex Twenty-six connexity or six connexity.
     * @return Number of connected components.
     */
    @Override
    public int Label(byte[] Original, int Width, int Height, int Depth, byte Background, boolean TwentySixConnex) {
        if (Width * Height * Depth != Original.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> "
                    + "Width * Height * Depth != Original.length.");
        }

        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        this.Length = Original.length;

        int wm1 = Width - 1;
        int hm1 = Height - 1;

        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        Arrays.fill(Labels1D, 0);

        // Offsets of the already visited neighbours
        int pos = 0;
        int px = -1; // x-1
        int py = -Width; // y-1
        int pxy = py - px; // x+1,y-1
        int pyx = py + px; // x-1,y-1
        int pz = -Width * Height; // z-1
        int pzx = pz + px;
        int pzy = pz + py;
        int pzxy = pz + pxy;
        int pzyx = pz + pyx;
        int pxz = pz - px;
        int pyz = pz - py;
        int pxyz = pz - py + px;
        int pyxz = pz - py - px;

        for (int z = 0; z < Depth; ++z) {
            for (int y = 0; y < Height; ++y) {
                for (int x = 0; x < Width; ++x) {
                    // Byte comparison is signed, so Background must be given as the same (byte)
                    // value as the stored pixels.
                    if (Original[pos] == Background) {
                        add(pos, BACKGROUND);
                    } else {
                        int root = NOROOT;
                        byte v = Original[pos];

                        // x-1 y z
                        if (0 < x && Original[pos + px] == v) {
                            root = union(find(pos + px), root);
                        }

                        // x y-1 z
                        if (0 < y && Original[pos + py] == v) {
                            root = union(find(pos + py), root);
                        }

                        // x y z-1
                        if (0 < z && Original[pos + pz] == v) {
                            root = union(find(pos + pz), root);
                        }

                        if (TwentySixConnex) {
                            if (0 < y) {
                                // x-1 y-1 z
                                if (0 < x && Original[pos + pyx] == v) {
                                    root = union(find(pos + pyx), root);
                                }

                                // x+1 y-1 z
                                if (x < wm1 && Original[pos + pxy] == v) {
                                    root = union(find(pos + pxy), root);
                                }
                            }

                            if (0 < z) {
                                if (0 < y) {
                                    // x-1 y-1 z-1
                                    if (0 < x && Original[pos + pzyx] == v) {
                                        root = union(find(pos + pzyx), root);
                                    }

                                    // x y-1 z-1
                                    if (Original[pos + pzy] == v) {
                                        root = union(find(pos + pzy), root);
                                    }

                                    // x+1 y-1 z-1
                                    if (x < wm1 && Original[pos + pzxy] == v) {
                                        root = union(find(pos + pzxy), root);
                                    }
                                }

                                // x-1 y z-1
                                if (0 < x && Original[pos + pzx] == v) {
                                    root = union(find(pos + pzx), root);
                                }

                                // x+1 y z-1
                                if (x < wm1 && Original[pos + pxz] == v) {
                                    root = union(find(pos + pxz), root);
                                }
                                if (y < hm1) {
                                    // x-1 y+1 z-1
                                    if (0 < x && Original[pos + pxyz] == v) {
                                        root = union(find(pos + pxyz), root);
                                    }

                                    // x y+1 z-1
                                    if (Original[pos + pyz] == v) {
                                        root = union(find(pos + pyz), root);
                                    }

                                    // x+1 y+1 z-1
                                    if (x < wm1 && Original[pos + pyxz] == v) {
                                        root = union(find(pos + pyxz), root);
                                    }
                                }

                            }
                        }
                        add(pos, root);
                    }
                    pos++;
                }
            }
        }

        this.Counter = BuildLabelArray();

        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        } else {
            Arrays.fill(this.Sizes, 0);
        }

        this.Colors = null;
        Colors = new byte[Sizes.length];

        byte[] colors = (byte[]) this.Colors;

        for (pos = 0; pos < Length; pos++) {
            int v = Labels1D[pos];
            Sizes[v]++;
            colors[v] = Original[pos];
        }

        colors = null;
        return Counter;
    }

    /**
     * Labels the given short volume.
     *
     * @param Original
     * @param Width
     * @param Height
     * @param Depth
     * @param Background
     * @param TwentySixConnex
     * @return Number of connected components
     */
    @Override
    public int Label(short[] Original, int Width, int Height, int Depth, short Background, boolean TwentySixConnex) {
        if (Width * Height * Depth != Original.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> "
                    + "Width * Height * Depth != Original.length.");
        }

        this.Width = Width;
        this.Height = Height;
        this.Depth = Depth;
        this.Length = Original.length;

        int wm1 = Width - 1;
        int hm1 = Height - 1;

        this.maxy = null;
        this.maxx = null;
        this.miny = null;
        this.minx = null;

        if (this.Labels1D == null || this.Labels1D.length != Length) {
            Labels1D = allocator.Release(Labels1D);
            Labels1D = allocator.newIntArray(Length);
        }

        Arrays.fill(Labels1D, 0);

        // Offsets of the already visited neighbours
        int pos = 0;
        int px = -1; // x-1
        int py = -Width; // y-1
        int pxy = py - px; // x+1,y-1
        int pyx = py + px; // x-1,y-1
        int pz = -Width * Height; // z-1
        int pzx = pz + px;
        int pzy = pz + py;
        int pzxy = pz + pxy;
        int pzyx = pz + pyx;

        int pxz = pz - px;
        int pyz = pz - py;
        int pxyz = pz - py + px;
        int pyxz = pz - py - px;

        for (int z = 0; z < Depth; ++z) {
            for (int y = 0; y < Height; ++y) {
                for (int x = 0; x < Width; ++x) {
                    if (Original[pos] == Background) {
                        add(pos, BACKGROUND);
                    } else {
                        int root = NOROOT;
                        short v = Original[pos];
                        // x-1 y z
                        if (0 < x && Original[pos + px] == v) {
                            root = union(find(pos + px), root);
                        }
                        // x y-1 z
                        if (0 < y && Original[pos + py] == v) {
                            root = union(find(pos + py), root);
                        }
                        // x y z-1
                        if (0 < z && Original[pos + pz] == v) {
                            root = union(find(pos + pz), root);
                        }
                        if (TwentySixConnex) {
                            if (0 < y) {
                                // x-1 y-1 z
                                if (0 < x && Original[pos + pyx] == v) {
                                    root = union(find(pos + pyx), root);
                                }
                                // x+1 y-1 z
                                if (x < wm1 && Original[pos + pxy] == v) {
                                    root = union(find(pos + pxy), root);
                                }
                            }

                            if (0 < z) {
                                if (0 < y) {
                                    // x-1 y-1 z-1
                                    if (0 < x && Original[pos + pzyx] == v) {
                                        root = union(find(pos + pzyx), root);
                                    }
                                    // x y-1 z-1
                                    if (Original[pos + pzy] == v) {
                                        root = union(find(pos + pzy), root);
                                    }
                                    // x+1 y-1 z-1
                                    if (x < wm1 && Original[pos + pzxy] == v) {
                                        root = union(find(pos + pzxy), root);
                                    }
                                }
                                // x-1 y z-1
                                if (0 < x && Original[pos + pzx] == v) {
                                    root = union(find(pos + pzx), root);
                                }

                                // x+1 y z-1
                                if (x < wm1 && Original[pos + pxz] == v) {
                                    root = union(find(pos + pxz), root);
                                }

                                if (y < hm1) {
                                    // x-1 y+1 z-1
                                    if (0 < x && Original[pos + pxyz] == v) {
                                        root = union(find(pos + pxyz), root);
                                    }

                                    // x y+1 z-1
                                    if (Original[pos + pyz] == v) {
                                        root = union(find(pos + pyz), root);
                                    }

                                    // x+1 y+1 z-1
                                    if (x < wm1 && Original[pos + pyxz] == v) {
                                        root = union(find(pos + pyxz), root);
                                    }
                                }

                            }
                        }
                        add(pos, root);
                    }
                    pos++;
                }
            }
        }

        this.Counter = BuildLabelArray();

        if (this.Sizes == null || this.Counter + 1 != this.Sizes.length) {
            Sizes = allocator.Release(Sizes);
            Sizes = allocator.newIntArray(Counter + 1);
        } else {
            Arrays.fill(this.Sizes, 0);
        }

        this.Colors = null;
        Colors = new short[Sizes.length];

        short[] colors = (short[]) this.Colors;

        for (pos = 0; pos < Length; pos++) {
            int v = this.Labels1D[pos];
            Sizes[v]++;
            colors[v] = Original[pos];
        }
        colors = null;
        return Counter;
    }

    /**
     * Follows parent links until a position that points to itself; that position is the root. Only
     * valid during a labeling pass, while Labels1D holds the union-find forest and not final
     * labels. No path compression is done, so a long chain is walked in full on every call.
     */
    private int find(int pos) {
        while (Labels1D[pos] != pos) {
            pos = Labels1D[pos];
        }
        return pos;
    }

    /**
     * Merges two roots and returns the surviving one. The smaller index always becomes the root,
     * so every root precedes all of its members in scan order; BuildLabelArray relies on this.
     * NOROOT on either side means "nothing to merge yet" and the other root is returned unchanged.
     */
    private int union(int root0, int root1) {
        if (root0 == root1) {
            return root0;
        }
        if (root0 == NOROOT) {
            return root1;
        }
        if (root1 == NOROOT) {
            return root0;
        }
        // Only a root's entry is overwritten here, so both arguments must already be roots, which
        // is why every caller passes find(...) rather than a raw neighbour position.
        if (root0 < root1) {
            Labels1D[root1] = root0;
            return root0;
        } else {
            Labels1D[root0] = root1;
            return root1;
        }
    }

    /**
     * Stores the root of the given position, or makes it its own root.
     *
     * @param pos
     * @param root
     */
    private void add(int pos, int root) {
        // A pixel with no matching visited neighbour becomes a new tree whose root is its own
        // index; otherwise it links directly to the merged root.
        if (root == NOROOT) {
            Labels1D[pos] = pos;
        } else {
            Labels1D[pos] = root;
        }
    }

    /**
     * Replaces the union-find forest by consecutive labels, background being 0.
     *
     * @return Number of labels.
     */
    private int BuildLabelArray() {
        // First pass flattens every foreground pixel to its root index. It must finish before
        // relabeling, because the second pass reads Labels1D[root] and expects it to hold a final
        // label already.
        for (int x = 0; x < Length; ++x) {
            if (Labels1D[x] != BACKGROUND) {
                Labels1D[x] = find(x);
            }
        }

        // Roots always precede their children, so they are already relabeled
        int label = 1;
        for (int x = 0; x < Length; ++x) {
            if (Labels1D[x] == BACKGROUND) {
                Labels1D[x] = 0;
            } else if (Labels1D[x] == x) {
                Labels1D[x] = label++;
            } else {
                Labels1D[x] = Labels1D[Labels1D[x]];
            }
        }
        // label started at 1 and was incremented once per root, so this is the number of
        // components and the largest label; background is 0.
        return label - 1;
    }

    /**
     * For each connected component, computes the bounding box is simply its
     * left-most, right-most, top-most and bottom-most extremity.
     *
     */
    @Override
    public void ComputeBoundingBoxes() {
        // Boxes are cached until the next labeling or import resets minx to null. Deletions write
        // -1 into a deleted label's box and do not recompute.
        if (this.minx != null) {
            return;
        }
        this.minx = new int[Counter + 1];
        this.maxx = new int[this.minx.length];
        this.miny = new int[this.minx.length];
        this.maxy = new int[this.minx.length];

        // Starting min at the dimension and max at 0 means a label with no pixels keeps minx >
        // maxx, so loops over its box run zero times.
        Arrays.fill(minx, Width);
        Arrays.fill(miny, Height);
        Arrays.fill(maxx, 0);
        Arrays.fill(maxy, 0);

        int v;
        // Only the first Width * Height entries are scanned, so for volumes the boxes cover slice
        // 0 only.
        for (int y = 0, p = 0; y < Height; ++y) {
            for (int x = 0; x < Width; ++x, ++p) {
                if (0 < Labels1D[p]) {
                    v = Labels1D[p];
                    if (x < this.minx[v]) {
                        this.minx[v] = x;
                    }
                    if (this.maxx[v] < x) {
                        this.maxx[v] = x;
                    }
                    if (y < this.miny[v]) {
                        this.miny[v] = y;
                    }
                    if (this.maxy[v] < y) {
                        this.maxy[v] = y;
                    }
                }
            }
        }
    }

    /**
     * Separates components given in object Labels. The Source image must have
     * the same dimensions than the image used to compute labels. There are
     * almost no checking between Source and compute labels, only dimensions !
     * The ConnectedComponent must have been computed by an execution to Label
     * method before this one !
     *
     * @param Source
     * @param Threshold
     * @param Margin
     * @return
     */
    @Override
    public BufferedImage[] SeparateAllComponents(BufferedImage Source, int Threshold, int Margin) {
        if (this.Labels1D == null) {
            throw new NullPointerException("Execution of method Label(Image, "
                    + "***) required before this one.");
        } else if (Source != null && (Source.getWidth() != this.Width || Source.getHeight() != this.Height)) {
            throw new IllegalArgumentException("This image must have identic "
                    + "dimensions than image used to label.");
        }
        BufferedImage image;
        WritableRaster wrs, wri;
        // Init. variables
        BufferedImage[] list = new BufferedImage[Counter + 1];
        // The margin is added on both sides, plus one because the max coordinates are inclusive.
        // For example minx 4, maxx 9 and Margin 2 give a width of 5 + 5 = 10.
        int margin = (Margin << 1) + 1;
        // Compute bounding boxes
        ComputeBoundingBoxes();
        // Scan
        int minix, miniy, maxix, maxiy;
        int pos, x;
        wrs = Source.getRaster();
        wri = null;
        int channel;
        // Channel count is taken from the image type; other types are rejected before any copy.
        switch (Source.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
                channel = 3;
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
                channel = 1;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
        for (int i = 1; i <= Counter; ++i) {
            // Components below Threshold leave a null entry in the returned array, and index 0 is
            // always null.
            if (Sizes[i] >= Threshold) {
                minix = this.minx[i];
                miniy = this.miny[i];
                maxix = this.maxx[i];
                maxiy = this.maxy[i];
                image = list[i] = new BufferedImage(
                        maxix - minix + margin,
                        maxiy - miniy + margin,
                        Source.getType());
                wri = image.getRaster();
                for (int y = miniy; y <= maxiy; ++y) {
                    // pos starts at the row's first box column and moves with x, matching
                    // row-major Labels1D.
                    for (x = minix, pos = y * this.Width + x; x <= maxix; ++x, ++pos) {
                        if (Labels1D[pos] == i) {
                            for (int c = 0; c < channel; ++c) {
                                // Only the component's own pixels are copied; the margin and
                                // pixels of other labels keep the new image's default zero.
                                wri.setSample(
                                        x - minix + Margin,
                                        y - miniy + Margin,
                                        c,
                                        wrs.getSample(x, y, c));
                            }
                        }
                    }
                }
                image = null;
                wri = null;
            }
        }
        return list;
    }

    /**
     * Separates components given in object Labels that do not touch the
     * border. The Source image must have the same dimensions than the image
     * used to compute labels.
     *
     * @param Source Source image. There are almost no checking between Source
     * and compute labels, only dimensions ! The ConnectedComponent must have
     * been computed by an execution to Label method before this one !
     * @param Threshold
     * @return Resulting array of sub images of components.
     * @param Margin
     */
    @Override
    public BufferedImage[] SeparateComponents(BufferedImage Source, int Threshold, int Margin) {
        if (this.Labels1D == null) {
            throw new NullPointerException("Execution of Label(Image, ***) method required before this one.");
        } else if (this.Width != Source.getWidth() || this.Height != Source.getHeight()) {
            throw new IllegalArgumentException("This image must have identic dimension than image used to label.");
        }

        BufferedImage image;
        WritableRaster wrs, wri;
        // Init. variables
        BufferedImage[] list = new BufferedImage[Counter + 1];
        int marge = (Margin << 1) + 1;

        // Compute bounding boxes
        ComputeBoundingBoxes();

        // Scan
        int minix, miniy, maxix, maxiy;
        int pos, x, y;
        wrs = Source.getRaster();
        wri = null;
        for (int i = 1; i <= Counter; ++i) {
            // Do we have the correct size ?
            if (Sizes[i] < Threshold) {
                continue;
            }

            // Does the object touch the border ?
            if (minx[i] == 0 || this.miny[i] == 0 || this.maxx[i] == this.Width - 1 || this.maxy[i] == this.Height - 1) {
                continue;
            }

            minix = this.minx[i];
            miniy = this.miny[i];
            maxix = this.maxx[i];
            maxiy = this.maxy[i];
            image = list[i] = new BufferedImage(
                    maxix - minix + marge,
                    maxiy - miniy + marge,
                    Source.getType());

            wri = image.getRaster();

            for (y = miniy; y <= maxiy; ++y) {
                for (x = minix, pos = y * this.Width + x; x <= maxix; ++x, ++pos) {
                    if (Labels1D[pos] == i) {
                        // Only band 0 is copied, so color sources produce partial copies.
                        wri.setSample(x - minix + Margin, y - miniy + Margin, 0, wrs.getSample(x, y, 0));
                    }
                }
            }
            image = null;
            wri = null;
        }
        return list;
    }

    /**
     * Separates components of Labels that do not touch the border into a list
     * of SubImage. The Source image must have the same dimensions than the
     * image used to compute labels. There are almost no checking between
     * Source and computed labels, only dimensions ! The ConnectedComponent
     * must have been computed by an execution of Label method before this one !
     *
     * @param Source Source image
     * @param Threshold Threshold
     * @param Margin Margin
     * @return Resulting list of sub images of components.
     */
    @Override
    public List<SubImage> SeparateComponentsSub(BufferedImage Source, int Threshold, int Margin) {
        if (this.Labels1D == null) {
            throw new NullPointerException("Execution of Label(Image, ***) method required before this one.");
        } else if (this.Width != Source.getWidth() || this.Height != Source.getHeight()) {
            throw new IllegalArgumentException("This image must have identic dimension than image used to label.");
        }

        // Init. variables
        List<SubImage> liste = new ArrayList<>(this.Counter);

        // Compute bounding boxes
        this.ComputeBoundingBoxes();

        // Scan
        for (int i = 1; i <= Counter; ++i) {
            // Do we have the correct size ?
            if (Sizes[i] < Threshold) {
                continue;
            }

            // Does the object touch the border ?
            if (minx[i] == 0 || this.miny[i] == 0 || this.maxx[i] == this.Width - 1 || this.maxy[i] == this.Height - 1) {
                continue;
            }

            // SubImage receives this labeling together with the label number, so it reads labels
            // and boxes from this object at construction.
            liste.add(new SubImage(Source, this, i, Margin));
        }
        return liste;
    }

    /**
     * Extracts the Number-th connected component.
     *
     * @param Source Source image.
     * @param Number Connected component number
     * @param Margin Margin
     * @param Background Background
     * @return Extracted image
     */
    @Override
    public BufferedImage ExtractComponent(BufferedImage Source, int Number, int Margin, int Background) {
        int width = Source.getWidth();
        int height = Source.getHeight();
        // Check dimensions
        if (width != Width || height != Height) {
            throw new IllegalArgumentException("Source image and the image/array"
                    + " used to create the labeling have not identical dimensions");
        }
        // Compute bounding box of object
        this.ComputeBoundingBoxes();
        // Margin is clamped to the image. Unlike SeparateAllComponents, the box is not padded past
        // the edges, so edge components get less margin.
        int minix = this.minx[Number] - Margin <= 0 ? 0 : this.minx[Number] - Margin;
        int miniy = this.miny[Number] - Margin <= 0 ? 0 : this.miny[Number] - Margin;
        int maxix = width <= this.maxx[Number] + Margin ? width - 1 : this.maxx[Number] + Margin;
        int maxiy = height <= this.maxy[Number] + Margin ? height - 1 : this.maxy[Number] + Margin;

        // Build image and copy values
        BufferedImage image = ImageNew.SubImage(Source, minix, miniy, maxix, maxiy);

        // Fill pixels of other components with the background value
        int pos;
        int channel = Source.getRaster().getNumBands();
        for (int y = miniy; y <= maxiy; ++y) {
            pos = y * width + minix;
            for (int x = minix; x <= maxix; ++x, ++pos) {
                // Inside the box, everything outside this component (background included) is
                // overwritten with Background on every band.
                if (Labels1D[pos] != Number) {
                    for (int c = 0; c < channel; ++c) {
                        image.getRaster().setSample(x - minix, y - miniy, c, Background);
                    }
                }
            }
        }
        // Return result
        return image;
    }

    /**
     * Deletes connected components smaller than Threshold.
     *
     * @param Threshold Threshold
     */
    @Override
    public void DeleteSmallerThan(int Threshold) {
        // Deleting changes Sizes only for the deleted label and Sizes[0], so the loop bound and
        // later indices stay valid during iteration.
        for (int i = 1; i < Sizes.length; ++i) {
            if (Sizes[i] < Threshold) {
                DeleteCC(i);
            }
        }
    }

    /**
     * Deletes connected components smaller than Threshold. Updates Original
     * image also.
     *
     * @param Original Original
     * @param Threshold Threshold
     */
    @Override
    public void DeleteSmallerThan(BufferedImage Original, int Threshold) {
        for (int i = 1; i < Sizes.length; ++i) {
            if (Sizes[i] < Threshold) {
                DeleteCC(Original, i);
            }
        }
    }

    /**
     * Deletes connected components bigger than Threshold.
     *
     * @param Threshold Threshold
     */
    @Override
    public void DeleteBiggerThan(int Threshold) {
        for (int i = 1; i < Sizes.length; ++i) {
            if (Threshold < Sizes[i]) {
                DeleteCC(i);
            }
        }
    }

    /**
     * Deletes connected components bigger than Threshold. Updates Original
     * image also.
     *
     * @param Original Original
     * @param Threshold Threshold
     */
    @Override
    public void DeleteBiggerThan(BufferedImage Original, int Threshold) {
        for (int i = 1; i < Sizes.length; ++i) {
            if (Threshold < Sizes[i]) {
                DeleteCC(Original, i);
            }
        }
    }

    /**
     * Deletes the given connected components.
     *
     * @param numbers
     */
    @Override
    public void DeleteCCs(List<Integer> numbers) {
        Iterator<Integer> iter = numbers.iterator();
        while (iter.hasNext()) {
            DeleteCC(iter.next());
        }
        iter = null;
    }

    /**
     * Deletes the given connected component.
     *
     * @param number
     */
    @Override
    public void DeleteCC(int number) {
        if (number <= 0) {
            throw new IllegalArgumentException("number <= 0. Number must be "
                    + "positive and connected component 0 (background) cannot be deleted.");
        }

        // Boxes are needed to limit the erase to the component's rectangle rather than the whole
        // array.
        if (this.minx == null) {
            this.ComputeBoundingBoxes();
        }

        // Erase label in label array
        int xmin, xmax, ymin, ymax, pos, x, y;
        xmin = this.minx[number];
        xmax = this.maxx[number];
        ymin = Math.max(this.miny[number], 0);
        ymax = this.maxy[number];
        for (y = ymin; y <= ymax; ++y) {
            for (x = xmin, pos = y * Width + x; x <= xmax; ++x, ++pos) {
                if (Labels1D[pos] == number) {
                    Labels1D[pos] = 0;
                }
            }
        }

        // Boxes are set to -1 so a second delete of the same label runs an empty loop, since ymin
        // is raised to 0 above ymax; labels are not renumbered, so Counter and other labels stay
        // unchanged.
        this.minx[number] = this.maxx[number] = this.miny[number] = this.maxy[number] = -1;

        // Pixels of the deleted component are added to the background count so Sizes still sums to
        // Length.
        this.Sizes[0] += this.Sizes[number];
        this.Sizes[number] = 0;
    }

    /**
     * Deletes the given connected components. Updates Original image also.
     *
     * @param Original
     * @param numbers
     */
    @Override
    public void DeleteCCs(BufferedImage Original, List<Integer> numbers) {
        Iterator<Integer> iter = numbers.iterator();
        while (iter.hasNext()) {
            this.DeleteCC(Original, iter.next());
        }
        iter = null;
    }

    /**
     * Deletes the given connected component. Updates Original image also.
     *
     * @param Original
     * @param number
     */
    @Override
    public void DeleteCC(BufferedImage Original, int number) {
        if (number <= 0) {
            throw new IllegalArgumentException("number <= 0. Number must be "
                    + "positive and connected component 0 (background) cannot be deleted.");
        } else if (Original.getWidth() != this.Width || Original.getHeight() != this.Height) {
            throw new IllegalArgumentException("Image dimensions are different "
                    + "from image used for labelling.");
        } else {
            if (this.minx == null) {
                this.ComputeBoundingBoxes();
            }

            // Erase label in label array
            int xmin, xmax, ymin, ymax, pos, x, y;
            xmin = this.minx[number];
            xmax = this.maxx[number];
            ymin = Math.max(this.miny[number], 0);
            ymax = this.maxy[number];

            // Pixels in Original are zeroed alongside the labels; index pos assumes the data
            // buffer is one element per pixel in row-major order with no offset.
            switch (Original.getType()) {
                case BufferedImage.TYPE_CUSTOM:
                    switch (Original.getRaster().getDataBuffer().getDataType()) {
                        case DataBuffer.TYPE_INT: {
                            int[] intbufferin = ((DataBufferInt) Original.getRaster().getDataBuffer()).getData();
                            for (y = ymin; y <= ymax; ++y) {
                                for (x = xmin, pos = y * this.Width + x; x <= xmax; ++x, ++pos) {
                                    if (this.Labels1D[pos] == number) {
                                        Labels1D[pos] = 0;
                                        intbufferin[pos] = 0;
                                    }
                                }
                            }
                            intbufferin = null;
                            break;
                        }
                        default:
                            throw new IllegalArgumentException("Unsupported DataBuffer type.");
                    }
                    break;
                case BufferedImage.TYPE_BYTE_GRAY: {
                    byte[] bytebufferin = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
                    for (y = ymin; y <= ymax; ++y) {
                        for (x = xmin, pos = y * this.Width + x; x <= xmax; ++x, ++pos) {
                            if (this.Labels1D[pos] == number) {
                                bytebufferin[pos] = 0;
                                Labels1D[pos] = 0;
                            }
                        }
                    }
                    bytebufferin = null;
                    break;
                }
                case BufferedImage.TYPE_USHORT_GRAY: {
                    short[] shortbufferin = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
                    for (y = ymin; y <= ymax; ++y) {
                        for (x = xmin, pos = y * this.Width + x; x <= xmax; ++x, ++pos) {
                            if (this.Labels1D[pos] == number) {
                                shortbufferin[pos] = 0;
                                this.Labels1D[pos] = 0;
                            }
                        }
                    }
                    shortbufferin = null;
                    break;
                }
                case BufferedImage.TYPE_BYTE_BINARY: {
                    WritableRaster wr = Original.getRaster();
                    for (y = ymin; y <= ymax; ++y) {
                        for (x = xmin, pos = y * this.Width + x; x <= xmax; ++x, ++pos) {
                            if (Labels1D[pos] == number) {
                                // Packed binary pixels must be written through the raster, since
                                // several share one byte.
                                wr.setSample(x, y, 0, 0);
                                Labels1D[pos] = 0;
                            }
                        }
                    }
                    wr = null;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported image type.");
            }

            this.minx[number] = this.maxx[number] = this.miny[number] = this.maxy[number] = -1;

            this.Sizes[0] += this.Sizes[number];
            this.Sizes[number] = 0;
        }
    }

    /**
     * Deletes connected components touching the border of the image and except
     * the specified.
     *
     * @param Except
     */
    @Override
    public void DeleteOnBorder(int... Except) {
        // Init
        boolean[] todelete = new boolean[Sizes.length];

        // Left and right columns
        for (int y = 0, pos = 0, pos2 = Width - 1; y < this.Height; ++y, pos += Width, pos2 += Width) {
            // Left and right columns are walked together, pos at x = 0 and pos2 at x = Width - 1
            // of each row.
            if (0 != Labels1D[pos]) {
                todelete[Labels1D[pos]] = true;
            }
            if (0 != Labels1D[pos2]) {
                todelete[Labels1D[pos2]] = true;
            }
        }

        // Top and bottom rows
        for (int x = 0, pos1 = (Height - 1) * Width; x < this.Width; ++x, ++pos1) {
            if (0 != Labels1D[x]) {
                todelete[Labels1D[x]] = true;
            }
            if (0 != Labels1D[pos1]) {
                todelete[Labels1D[pos1]] = true;
            }
        }

        // Reject excepted values
        for (int i = 0; i < Except.length; ++i) {
            todelete[Except[i]] = false;
        }

        // Erase connected components
        for (int x = 1; x < todelete.length; ++x) {
            if (todelete[x]) {
                DeleteCC(x);
            }
        }
        todelete = null;
    }

    /**
     * Deletes connected components touching the border of the image and except
     * the specified.
     *
     * @param Original Original
     * @param Except Except
     */
    @Override
    public void DeleteOnBorder(BufferedImage Original, int... Except) {
        // Check dimensions
        if (Original.getWidth() != this.Width || Original.getHeight() != this.Height) {
            throw new IllegalArgumentException("Image dimensions are different from image used for labeling.");
        } else {
            // Init
            boolean[] todelete = new boolean[Sizes.length];

            // Left and right columns
            for (int y = 0, pos = 0, pos2 = Width - 1; y < this.Height; ++y, pos += Width, pos2 += Width) {
                if (0 != Labels1D[pos]) {
                    todelete[Labels1D[pos]] = true;
                }
                if (0 != Labels1D[pos2]) {
                    todelete[Labels1D[pos2]] = true;
                }
            }

            // Top and bottom rows
            for (int x = 0, pos1 = (Height - 1) * Width; x < this.Width; ++x, ++pos1) {
                if (0 != Labels1D[x]) {
                    todelete[Labels1D[x]] = true;
                }
                if (0 != Labels1D[pos1]) {
                    todelete[Labels1D[pos1]] = true;
                }
            }

            // Reject excepted values
            for (int i = 0; i < Except.length; ++i) {
                todelete[Except[i]] = false;
            }

            // Erase connected components
            for (int x = 1; x < todelete.length; ++x) {
                if (todelete[x]) {
                    DeleteCC(Original, x);
                }
            }
            todelete = null;
        }
    }

    /**
     * The number of connected components not smaller than Threshold.
     *
     * @param Threshold Threshold
     * @return The number of connected components not smaller than Threshold.
     */
    @Override
    public int ConnectedComponentsNumber(int Threshold) {
        if (this.Labels1D == null) {
            throw new NullPointerException("Execution of Label method required before this one.");
        }
        int nbccf = 0;
        // Deleted components have size 0, so they are counted only when Threshold is 0 or less.
        for (int i = 1; i < Sizes.length; ++i) {
            if (Sizes[i] >= Threshold) {
                ++nbccf;
            }
        }
        return nbccf;
    }

    /**
     * The number of connected components or maximum labels. Does not count
     * background
     *
     * @return The number of connected components or maximum labels. Does not
     * count background
     */
    @Override
    public int ConnectedComponentsNumber() {
        // Counts label slots, which includes deleted components.
        return Sizes.length - 1; // Does not count the bkg
    }

    /**
     * Gives the size of each connected components
     *
     * @return The size of each connected components
     */
    @Override
    public int[] Sizes() {
        // The internal array is returned, so deletions made later show through it and writes by
        // the caller change this object.
        return Sizes;
    }

    /**
     * Gives the values of each connected components or null if call not done
     * from a labelize method.
     *
     * @return The color of each connected components or null if call not done
     * from a labelize method
     */
    @Override
    public Object Colors() {
        // Element type follows the input type of the last labeling: int, byte, short, float or
        // double array. It is null after an import.
        return Colors;
    }

    /**
     * Gives the computed labels
     *
     * @return Labels table
     */
    @Override
    public int[] Labels1D() {
        return Labels1D;
    }

    /**
     * Gives the width
     *
     * @return Width
     */
    @Override
    public int Width() {
        return Width;
    }

    /**
     * Gives the height
     *
     * @return Height
     */
    @Override
    public int Height() {
        return Height;
    }

    /**
     * Gives the depth
     *
     * @return Depth
     */
    @Override
    public int Depth() {
        return Depth;
    }

    /**
     * Gets the array of x min of each component
     *
     * @return Array of x min of each component
     */
    @Override
    public int[] minx() {
        return this.minx;
    }

    /**
     * Gets the array of y min of each component
     *
     * @return Array of y min of each component
     */
    @Override
    public int[] miny() {
        return this.miny;
    }

    /**
     * Gets the array of x max of each component
     *
     * @return Array of x max of each component
     */
    @Override
    public int[] maxx() {
        return this.maxx;
    }

    /**
     * Gets the array of y max of each component
     *
     * @return Array of y max of each component
     */
    @Override
    public int[] maxy() {
        return this.maxy;
    }
}
