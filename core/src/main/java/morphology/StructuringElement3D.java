/*
 * Builds 3D structuring elements as lists of voxel offsets from a centre, each carrying a weight,
 * from a predefined shape code or from a caller's mask. Each construction path first fills the
 * boolean mask `data`, indexed [z][y][x]. BuildList then turns the mask into the full point array
 * `se` and two run-end arrays, `forward` and `backward`, and drops the mask. The MONTANARI path
 * works differently: it builds a chamfer neighbourhood and splits it by the sign of Z. Dense
 * weight arrays and linear voxel positions are derived later on request, so PreComputePositions
 * must run before any `Pos` value is read.
 */
package morphology;

import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

public class StructuringElement3D {

    /**
     * Tolerance for treating a double mask value as zero and for the radius tests in the sphere
     * and MONTANARI builders.
     */
    protected final double Epsilon = 0.0001;

    // Predefined structuring elements types:
    public static final int CUBE = -1;
    public static final int SPHERE = -2;
    public static final int SEGMENTX = -3;
    public static final int SEGMENTY = -4;
    public static final int SEGMENTZ = -5;
    /**
     * The constructor taking Object... accepts every code except CUSTOMIZED. CUSTOMIZED is set
     * only by the array constructors, and each code is negative so it cannot be mistaken for a
     * size.
     */
    public static final int CUSTOMIZED = -7;
    public static final int EMPTY = -12;
    public static final int LBP = -13;
    public static final int MONTANARI = -15;

    /**
     * Half-width of the element. For the shape codes Size is 2*Order+1, so Order 2 gives a 5x5x5
     * box.
     */
    private int Order = 0;
    private int Type = 0;
    private int Size = 0;
    /**
     * Per-axis extents, each equal to 2*max|offset|+1 over the points. Dense arrays are built with
     * these sizes, so every offset plus half the extent lands inside them.
     */
    private int SizeX = 0;
    private int SizeY = 0;
    private int SizeZ = 0;
    /**
     * Filled by several methods from different sources: the construction mask, the dense arrays,
     * linear weights or the sum of Wd. The value reflects whichever of them ran last.
     */
    private double SumOfWeights = 0;

    /**
     * Mask indexed [z][y][x]. It is only valid during construction; BuildList nulls it once the
     * offsets are extracted.
     */
    private boolean[][][] data = null;
    /**
     * Dense weight arrays built lazily by GenerateIntArray and GenerateDoubleArray. They stay null
     * until first requested.
     */
    private int[][][] dataint = null;
    private double[][][] datadouble = null;

    /**
     * For mask-built elements the list holds the very same point objects as `se`, so a weight
     * changed through one is seen through the other.
     */
    private List<CoordinatesWeighted> list = new ArrayList<CoordinatesWeighted>(113);

    /**
     * Every offset of the element, in z, y, x scan order of the mask. Clone pairs points by index,
     * so this order must stay deterministic.
     */
    private CoordinatesWeighted[] se = null;

    private boolean Iterable = false;
    private boolean IntWeights = false;
    /**
     * True when the element has more points than its run ends plus one. In that case sliding along
     * x through the forward and backward lists touches fewer offsets than the full set.
     */
    private boolean Heavy = false;

    /**
     * Run-end lists used when the element slides one voxel along +x. For MONTANARI they instead
     * hold the half-neighbourhoods with Z<=0 and Z>=0.
     */
    private CoordinatesWeighted[] forward = null;
    private CoordinatesWeighted[] backward = null;

    /**
     * Image dimensions used for the last PreComputePositions call. The value -1 means positions
     * were never computed.
     */
    private int Width = -1;
    private int Height = -1;

    /**
     * True when every point has the same Wd and Wi. CheckIfFlat recomputes it, and
     * setLinearWeigths clears it.
     */
    private boolean Flat = true;
    private boolean useFastestAlgorithmOC = false;

    /**
     * Expects (Integer order, Integer type) or, for LBP, an extra Integer point count. Each Object
     * is unboxed by the (int) cast, so a value of another type throws ClassCastException.
     */
    public StructuringElement3D(Object... parameters) {
        if (parameters.length != 2 && parameters.length != 3) {
            throw new IllegalArgumentException("2 or 3 parameters required.");
        }
        // The order must be set first: it allocates the all-false Size^3 mask that the shape
        // builders below fill, and they throw if it is missing.
        setOrder((int) parameters[0]);
        switch ((int) parameters[1]) {
        case MONTANARI:
            if (parameters.length != 2) {
                throw new IllegalArgumentException(
                        "Exactly 2 parameters required (int Order, int Type).");
            }
            // MONTANARI ignores the mask allocated by setOrder and builds its points directly.
            MakeMontanari();
            break;
        case LBP:
            if (parameters.length != 3) {
                throw new IllegalArgumentException(
                        "Exactly 3 parameters required (int Order/Radius, int Type, int nbPoints).");
            }
            MakeLBP((int) parameters[2]);
            break;
        case EMPTY:
            // EMPTY builds no points, so se, forward and backward stay null. Clone returns early
            // for this type for the same reason.
            Type = EMPTY;
            Iterable = false;
            break;
        case SEGMENTZ:
        case SEGMENTY:
        case SEGMENTX:
        	// The same builder serves all three axes; the type code selects the axis.
        	MakeSegment((int) parameters[1]);
        	break;
        case SPHERE:
            MakeSphere();
            break;
        case CUBE:
            MakeCube();
            break;
        default:
            throw new IllegalArgumentException("Unknown type: " + parameters[1]);
        }
    }

    /**
     * Any non-zero cell is part of the element, and its integer value becomes the weight. The
     * centre is taken at length>>1 on each axis, so the mask need not be cubic or of odd size.
     */
    public StructuringElement3D(int[][][] Mask) {
        Iterable = false;
        Type = CUSTOMIZED;
        // The dimensions are read from Mask[0] and Mask[0][0], so the array must be rectangular
        // with at least one cell per axis.
        data = new boolean[Mask.length][Mask[0].length][Mask[0][0].length];
        for (int z = 0; z < Mask.length; z++) {
            for (int y = 0; y < Mask[0].length; y++) {
                for (int x = 0; x < Mask[0][0].length; x++) {
                    data[z][y][x] = 0 != Mask[z][y][x];
                }
            }
        }
        BuildList(Mask);
    }

    /**
     * Same as the integer constructor, but the weights are doubles and a cell counts as set only
     * when |value| >= Epsilon.
     */
    public StructuringElement3D(double[][][] Mask) {
        Iterable = false;
        Type = CUSTOMIZED;
        data = new boolean[Mask.length][Mask[0].length][Mask[0][0].length];
        for (int z = 0; z < Mask.length; z++) {
            for (int y = 0; y < Mask[0].length; y++) {
                for (int x = 0; x < Mask[0][0].length; x++) {
                    // For example, a cell holding 0.00005 is treated as off, while 0.001 is on
                    // with weight 0.001.
                    data[z][y][x] = Math
                            .abs(Mask[z][y][x]) < Epsilon ? false : true;
                }
            }
        }
        BuildList(Mask);
    }

    /** Construct a symetric stucturing element of odd size,
     * defined by a 3D elements.
     * Set the size to Math.max(Math.max(Mask.length, Mask[0].length), Mask[0][0].length).
     * See the constructor StructuringElement3D(int[][][] Mask), where the mask
     * can be not symetric/not odd.
     * @param Mask boolean[Size][Size][Size]
     */
    public StructuringElement3D(boolean[][][] Mask) {
        Iterable = false;
        // A 3x5x5 mask gives Size 5 and Order 2. BuildList still centres each axis at its own
        // length>>1.
        Size = Math.max(Math.max(Mask.length, Mask[0].length), Mask[0][0].length);
        Order = Size >> 1;
        Type = CUSTOMIZED;
        // The caller's array is held by reference, not copied. BuildList only reads it and then
        // drops the reference.
        data = Mask;
        BuildList();
    }

    /**
     * Releases the arrays and clears the shared point list. Afterwards the getters return null and
     * the element cannot be used.
     */
    public void Kill() {
        data = null;
        datadouble = null;
        if (list != null) {
            list.clear();
        }
        list = null;
        if (se != null) {
            Arrays.fill(se, null);
        }
        se = null;
        if (forward != null) {
            Arrays.fill(forward, null);
        }
        forward = null;
        if (backward != null) {
            Arrays.fill(backward, null);
        }
        backward = null;
    }

    // PRIVATE METHODS

    private void setOrder(int Order) {
        // An order of zero would give a single-voxel box; it is rejected along with negatives.
        if (Order <= 0) {
            throw new IllegalArgumentException("Order <= 0");
        }
        this.Order = Order;
        Size = (Order<<1) + 1;
        if (Type == EMPTY) {
            return;
        }
        // Starts from an all-false cube so that each shape builder only has to switch on its own
        // voxels.
        data = new boolean[Size][Size][Size];
        ArrayOperations.Fill(data, false);
    }

    // PRIVATE CONSTRUCTION METHODS

    /**
     * Make a classical cube structuring element.
     */
    private void MakeCube() {
        if (data == null) {
            throw new NullPointerException("Set dimensions before construction.");
        }
        // Every voxel of the Size^3 box is on, so Order 1 gives 27 points and Order 2 gives 125.
        ArrayOperations.Fill(data, true);
        Type = CUBE;
        Iterable = true;
        BuildList();
    }

    /**
     * Make a sphere of radius Order centered in the array.
     */
    private void MakeSphere() {
        if (data == null) {
            throw new NullPointerException("Set dimensions before construction.");
        }
        Metric distances = new Euclidian();
        for (int z = 0; z < Size; z++) {
            for (int y = 0; y < Size; y++) {
                for (int x = 0; x < Size; x++) {
                    // A voxel is kept when its distance to the centre (Order, Order, Order) is at
                    // most Order, with Epsilon absorbing rounding. Under Euclidean distance, Order
                    // 1 keeps the centre and its 6 face neighbours, because the edge neighbours
                    // lie at about 1.41.
                    data[z][y][x] = distances.Distance(x, y, z, Order, Order, Order) < Order + Epsilon;
                }
            }
        }
        distances = null;
        Iterable = false;
        Type = SPHERE;
        BuildList();
    }

    /**
     * Make a classic segment in one direction. The type can be
     * SEGMENTX, SEGMENTY or SEGMENTZ.
     * @param stype The segment direction type
     */
    private void MakeSegment(int stype) {
        if (data == null) {
            throw new NullPointerException("Set dimensions before construction.");
        }
        switch (stype) {
        case SEGMENTX:
            // Switches on the centre row along x, so Order 2 gives the 5 offsets -2..2 on the x
            // axis.
            Arrays.fill(data[Order][Order], 0, Size, true);
            break;
        case SEGMENTY:
            for (int y = 0; y < Size; y++) {
                // The y and z cases walk a single column through the centre in the same way.
                data[Order][y][Order] = true;
            }
            break;
        case SEGMENTZ:
            for (int z = 0; z < Size; z++) {
                data[z][Order][Order] = true;
            }
            break;
        }
        Iterable = true;
        Type = stype;
        BuildList();
    }

    private void MakeLBP(int nbPoints) {
        data = null;
        se = new CoordinatesWeighted[nbPoints];
        Iterable = false;
        Type = LBP;
        IntWeights = true;
    }

    private void MakeMontanari() {
        // The visibility grid covers only the first octant, indices 0..Order on each axis. The
        // other octants are produced by mirroring further down.
        int Radius = Order + 1;

        boolean visible[][][] = new boolean[Radius][Radius][Radius];

        Metric distances = new Euclidian();

        CoordinatesWeighted rib;

        for (int z = 0; z < Radius; z++) {
            for (int y = 0; y < Radius; y++) {
                for (int x = 0; x < Radius; x++) {
                    // Keeps the first-octant vectors whose length from the origin is at most
                    // Order+1, with Epsilon absorbing rounding.
                    visible[z][y][x] = distances.Distance(0, 0, 0,
                            x, y, z) <= (Radius+Epsilon) ? true : false;
                }
            }
        }

        // The origin must be cleared before the hiding loop: for (0,0,0) the loop's bound tests
        // never fail and it would never end.
        visible[0][0][0] = false;

        // To generate the mask of the visible vectors : hidden vectors are
        // removed
        // Recherche sur le masque des pixels visibles depuis l'origine.
        // Tons les vecteurs colineaires sont masques par le plus court
        for (int z = 0; z < Radius; z++) {
            for (int y = 0; y < Radius; y++) {
                for (int x = 0; x < Radius; x++) {
                    if (visible[z][y][x]) {
                        // Clears every multiple 2v, 3v, and so on of a visible vector v that still
                        // fits in the grid. Multiples are visited later in the z, y, x scan, so
                        // only vectors whose components share no common factor above 1 survive.
                        // With Order 2, (1,0,0) hides (2,0,0) and (1,1,0) hides (2,2,0).
                        for (int i = 2; ((i * z < Radius) && (i * y < Radius)
                                && (i * x < Radius)); i++) {
                            visible[i * z][i * y][i * x] = false;
                        }
                    }
                }
            }
        }

        // Generation of the structuring element : add all visible vectors
        // without the center
        for (int z = 0; z < Radius; z++) {
            for (int y = 0; y < Radius; y++) {
                for (int x = 0; x < Radius; x++) {
                    if (visible[z][y][x]) {
                        // Each surviving vector is stored as an offset whose weight is its
                        // distance from the origin, which serves as the chamfer cost.
                        list.add(new CoordinatesWeighted(x, y, z, -1, distances
                                .Distance(0, 0, 0, x, y, z)));
                    }
                }
            }
        }
        visible = null;

        int nb = 0;

        // Each mirroring pass loops only over the entries present before it starts. Points with a
        // zero coordinate on the mirrored axis are not duplicated, so the list has no repeated
        // offsets. With Order 1 the 7 first-octant vectors grow to 11, then 17, then all 26
        // neighbours.
        nb = list.size();
        for (int i = 0; i < nb; i++) {
            rib = list.get(i);
            if (0 < rib.X) {
                list.add(new CoordinatesWeighted(-rib.X, rib.Y, rib.Z,
                        -1, rib.Wd));
            }
            rib = null;
        }

        nb = list.size();
        for (int i = 0; i < nb; i++) {
            rib = list.get(i);
            if (0 < rib.Y) {
                list.add(new CoordinatesWeighted(rib.X, -rib.Y, rib.Z,
                        -1, rib.Wd));
            }
            rib = null;
        }

        nb = list.size();
        for (int i = 0; i < nb; i++) {
            rib = list.get(i);
            if (0 < rib.Z) {
                list.add(new CoordinatesWeighted(rib.X, rib.Y, -rib.Z,
                        -1, rib.Wd));
            }
            rib = null;
        }

        rib = null;

        // The list and se share the same point objects.
        se = new CoordinatesWeighted[list.size()];
        for (int i = 0; i < se.length; i++) {
            se[i] = list.get(i);
        }

        Iterable = false;
        Type = MONTANARI;
        IntWeights = false;
        // The offsets stay within -Order..Order on each axis, so the full box size bounds all
        // three extents.
        SizeX = Size;
        SizeY = Size;
        SizeZ = Size;
        BuildListChamfer();
    }

    // FILL THE LIST AFTER CONSTRUCTION STEPS
    private void BuildList() {
        // The centre index is length>>1 on each axis. A width of 4 puts the centre at index 2,
        // giving x offsets -2..1.
        int datalength2 = data.length >> 1;
        int data0length2 = data[0].length >> 1;
        int data00length2 = data[0][0].length >> 1;
        int width = data[0][0].length;
        int height = data[0].length;
        int depth = data.length;

        ArrayFeatures af = new ArrayFeatures();
        // The sum is taken from ArrayFeatures.Integral over the boolean mask, before the mask is
        // dropped.
        SumOfWeights = af.Integral(data);
        af = null;

        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Adds one point per set voxel with weight 1, in z, y, x scan order, so se
                    // keeps the same order.
                    if (data[z][y][x]) {
                        list.add(new CoordinatesWeighted(x - data00length2, y
                                - data0length2, z - datalength2, -1, 1));
                    }
                }
            }
        }

        // Tracks the largest |offset| on each axis, which is turned into an odd extent below.
        SizeZ = 0;
        SizeY = 0;
        SizeX = 0;
        se = new CoordinatesWeighted[list.size()];
        for (int i = 0; i < se.length; i++) {
            CoordinatesWeighted cw = list.get(i);
            if (SizeX < Math.abs(cw.X)) {
                SizeX = Math.abs(cw.X);
            }
            if (SizeY < Math.abs(cw.Y)) {
                SizeY = Math.abs(cw.Y);
            }
            if (SizeZ < Math.abs(cw.Z)) {
                SizeZ = Math.abs(cw.Z);
            }
            se[i] = cw;
        }

        // For example, x offsets -2..1 give a maximum of 2 and so SizeX 5, a box symmetric around
        // the centre.
        SizeX = 2 * SizeX + 1;
        SizeY = 2 * SizeY + 1;
        SizeZ = 2 * SizeZ + 1;

        // Part de calcul de taille des élements cibles dans le sens de scan
        int nb = 0;
        // Counts the last voxel of each run along x, meaning a set voxel whose right neighbour is
        // off or outside the mask. This is a first pass that sizes the array; the next pass fills
        // it.
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == width - 1) {
                            nb++;
                        } else {
                            if (!data[z][y][x + 1]) {
                                nb++;
                            }
                        }
                    }
                }
            }
        }
        forward = new CoordinatesWeighted[nb];
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == width - 1) {
                            // These are the offsets newly covered, relative to the new centre,
                            // when the element moves one voxel along +x.
                            forward[nb++] = new CoordinatesWeighted(x - data00length2,
                                    y - data0length2, z - datalength2, -1, 1);
                        } else if (!data[z][y][x + 1]) {
                            forward[nb++] = new CoordinatesWeighted(x - data00length2,
                                    y - data0length2, z - datalength2, -1, 1);
                        }
                    }
                }
            }
        }

        // Part de calcul de taille des élements cibles dans le sens du
        // contre-scan
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        // Counts the first voxel of each run along x, meaning a set voxel whose
                        // left neighbour is off or outside the mask.
                        if (x == 0) {
                            nb++;
                        } else if (!data[z][y][x - 1]) {
                            nb++;
                        }
                    }
                }
            }
        }
        backward = new CoordinatesWeighted[nb];
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == 0) {
                            // The extra -1 in x gives the voxel that the run start leaves behind
                            // when the element moves one voxel along +x, measured from the new
                            // centre.
                            backward[nb++] = new CoordinatesWeighted(x - data00length2
                                    - 1, y - data0length2, z - datalength2, -1, 1);
                        } else if (!data[z][y][x - 1]) {
                            backward[nb++] = new CoordinatesWeighted(x - data00length2
                                    - 1, y - data0length2, z - datalength2, -1, 1);
                        }
                    }
                }
            }
        }

        // For the Order 1 cube there are 27 points against 9 forward and 9 backward, so Heavy is
        // true. For SEGMENTX there are 3 points against 1+1+1, so Heavy is false.
        Heavy = se.length > forward.length + backward.length + 1;
        if (backward.length != forward.length) {
            throw new IllegalArgumentException(
                    "The structuring element is not symetric. Number of pixel in forward different of backward.");
        }
        // Mask-built elements carry the integer weight 1 on every point.
        IntWeights = true;
        CheckIfFlat();
    	data = null; // Structuring element is decomposed, kill the original array to save memory
    }

    /**
     * Same two-pass extraction as BuildList(), except that each point takes its weight from the
     * matching cell of the weight array. Size and Order are then recomputed from the actual
     * extents.
     */
    private void BuildList(int[][][] weights) {
        int datalength2 = data.length >> 1;
        int data0length2 = data[0].length >> 1;
        int data00length2 = data[0][0].length >> 1;
        int width = data[0][0].length;
        int height = data[0].length;
        int depth = data.length;

        ArrayFeatures af = new ArrayFeatures();
        // The sum is taken over the whole weight array, which includes any cells below the mask
        // test.
        SumOfWeights = af.Integral(weights);
        af = null;

        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        list.add(new CoordinatesWeighted(x - data00length2, y
                                - data0length2, z - datalength2, -1,
                                weights[z][y][x]));
                    }
                }
            }
        }

        SizeZ = 0;
        SizeY = 0;
        SizeX = 0;
        se = new CoordinatesWeighted[list.size()];
        for (int i = 0; i < se.length; i++) {
            CoordinatesWeighted cw = list.get(i);
            if (SizeX < Math.abs(cw.X)) {
                SizeX = Math.abs(cw.X);
            }
            if (SizeY < Math.abs(cw.Y)) {
                SizeY = Math.abs(cw.Y);
            }
            if (SizeZ < Math.abs(cw.Z)) {
                SizeZ = Math.abs(cw.Z);
            }
            se[i] = cw;
        }

        SizeX = (SizeX << 1) + 1;
        SizeY = (SizeY << 1) + 1;
        SizeZ = (SizeZ << 1) + 1;
        // Extents 1, 2 and 0 give SizeX 3, SizeY 5 and SizeZ 1, and so Size 5 and Order 2.
        Size = Math.max(Math.max(SizeX, SizeY), SizeZ);
        Order = Size >> 1;

        // Part de calcul de taille des élements cibles dans le sens de scan
        int nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == width - 1) {
                            nb++;
                        } else {
                            if (!data[z][y][x + 1]) {
                                nb++;
                            }
                        }
                    }
                }
            }
        }
        forward = new CoordinatesWeighted[nb];
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == width - 1) {
                            forward[nb++] = new CoordinatesWeighted(x - data00length2,
                                    y - data0length2, z - datalength2, -1,
                                    weights[z][y][x]);
                        } else if (!data[z][y][x + 1]) {
                            forward[nb++] = new CoordinatesWeighted(x - data00length2,
                                    y - data0length2, z - datalength2, -1,
                                    weights[z][y][x]);
                        }
                    }
                }
            }
        }

        // Part de calcul de taille des élements cibles dans le sens du
        // contre-scan
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == 0) {
                            nb++;
                        } else if (!data[z][y][x - 1]) {
                            nb++;
                        }
                    }
                }
            }
        }
        backward = new CoordinatesWeighted[nb];
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == 0) {
                            backward[nb++] = new CoordinatesWeighted(x - data00length2
                                    - 1, y - data0length2, z - datalength2, -1,
                                    weights[z][y][x]);
                        } else if (!data[z][y][x - 1]) {
                            backward[nb++] = new CoordinatesWeighted(x - data00length2
                                    - 1, y - data0length2, z - datalength2, -1,
                                    weights[z][y][x]);
                        }
                    }
                }
            }
        }

        Heavy = se.length > forward.length + backward.length + 1;
        if (backward.length != forward.length) {
            throw new IllegalArgumentException(
                    "The structuring element is not symetric. Number of pixel in forward different of backward.");
        }
        IntWeights = true;
        CheckIfFlat();
    	data = null; // Structuring element is decomposed, kill the original array to save memory
    }

    /**
     * Double-weight twin of the integer BuildList. It differs only in leaving IntWeights false.
     */
    private void BuildList(double[][][] weights) {
        int datalength2 = data.length >> 1;
        int data0length2 = data[0].length >> 1;
        int data00length2 = data[0][0].length >> 1;
        int width = data[0][0].length;
        int height = data[0].length;
        int depth = data.length;

        ArrayFeatures af = new ArrayFeatures();
        // The sum covers every cell, including values below Epsilon that the mask left out.
        SumOfWeights = af.Integral(weights);
        af = null;

        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        list.add(new CoordinatesWeighted(x - data00length2, y
                                - data0length2, z - datalength2, -1,
                                weights[z][y][x]));
                    }
                }
            }
        }

        SizeZ = 0;
        SizeY = 0;
        SizeX = 0;
        se = new CoordinatesWeighted[list.size()];
        for (int i = 0; i < se.length; i++) {
            CoordinatesWeighted cw = list.get(i);
            if (SizeX < Math.abs(cw.X)) {
                SizeX = Math.abs(cw.X);
            }
            if (SizeY < Math.abs(cw.Y)) {
                SizeY = Math.abs(cw.Y);
            }
            if (SizeZ < Math.abs(cw.Z)) {
                SizeZ = Math.abs(cw.Z);
            }
            se[i] = cw;
        }

        SizeX = (SizeX << 1) + 1;
        SizeY = (SizeY << 1) + 1;
        SizeZ = (SizeZ << 1) + 1;
        Size = Math.max(Math.max(SizeX, SizeY), SizeZ);
        Order = Size >> 1;

        // Part de calcul de taille des élements cibles dans le sens de scan
        int nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == width - 1) {
                            nb++;
                        } else {
                            if (!data[z][y][x + 1]) {
                                nb++;
                            }
                        }
                    }
                }
            }
        }
        forward = new CoordinatesWeighted[nb];
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == width - 1) {
                            forward[nb++] = new CoordinatesWeighted(x - data00length2,
                                    y - data0length2, z - datalength2, -1,
                                    weights[z][y][x]);
                        } else if (!data[z][y][x + 1]) {
                            forward[nb++] = new CoordinatesWeighted(x - data00length2,
                                    y - data0length2, z - datalength2, -1,
                                    weights[z][y][x]);
                        }
                    }
                }
            }
        }

        // Part de calcul de taille des élements cibles dans le sens du
        // contre-scan
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == 0) {
                            nb++;
                        } else if (!data[z][y][x - 1]) {
                            nb++;
                        }
                    }
                }
            }
        }
        backward = new CoordinatesWeighted[nb];
        nb = 0;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (data[z][y][x]) {
                        if (x == 0) {
                            backward[nb++] = new CoordinatesWeighted(x - data00length2
                                    - 1, y - data0length2, z - datalength2, -1,
                                    weights[z][y][x]);
                        } else if (!data[z][y][x - 1]) {
                            backward[nb++] = new CoordinatesWeighted(x - data00length2
                                    - 1, y - data0length2, z - datalength2, -1,
                                    weights[z][y][x]);
                        }
                    }
                }
            }
        }

        Heavy = se.length > forward.length + backward.length + 1;
        if (backward.length != forward.length) {
            throw new IllegalArgumentException(
                    "The structuring element is not symetric. Number of pixel in forward different of backward.");
        }
        // The weights are doubles here, so the integer-weight flag stays off.
        IntWeights = false;
        CheckIfFlat();
    	data = null; // Structuring element is decomposed, kill the original array to save memory
  }

    private void BuildListLBP() {
        ArrayFeatures af = new ArrayFeatures();
        SumOfWeights = af.Integral(data);
        af = null;
        se = new CoordinatesWeighted[6];
        CoordinatesWeighted cw = null;
        int nb = 0;

        cw = new CoordinatesWeighted(0, 0, Order, -1, 1);
        list.add(cw);
        se[nb++] = cw;

        cw = new CoordinatesWeighted(Order, 0, 0, -1, 1);
        list.add(cw);
        se[nb++] = cw;

        cw = new CoordinatesWeighted(0, Order, 0, -1, 1);
        list.add(cw);
        se[nb++] = cw;

        cw = new CoordinatesWeighted(-Order, 0, 0, -1, 1);
        list.add(cw);
        se[nb++] = cw;

        cw = new CoordinatesWeighted(0, -Order, 0, -1, 1);
        list.add(cw);
        se[nb++] = cw;

        cw = new CoordinatesWeighted(0, 0, -Order, -1, 1);
        list.add(cw);
        se[nb++] = cw;

        int i = (Order<<1) + 1;
        SizeZ = i;
        SizeY = i;
        SizeX = i;

        Heavy = false;
        CheckIfFlat();
    	data = null; // Structuring element is decomposed, kill the original array to save memory
        IntWeights = true;
    }

    /**
     * Splits the full neighbourhood by the sign of Z. Points with Z=0 go into both lists, Z>0
     * points go into backward and Z<0 points into forward.
     */
    private void BuildListChamfer() {
        CoordinatesWeighted c = null;
        int nb = 0;
        for (int i = 0; i < se.length; i++) {
            c = se[i];
            if (0 <= c.Z) {
                nb++;
            }
            c = null;
        }

        // Both arrays are sized by the count of Z>=0 points. The mirror step makes the Z<0 count
        // equal to the Z>0 count, so with Order 1 that gives 8 + 9 = 17 entries in each.
        forward = new CoordinatesWeighted[nb];
        backward = new CoordinatesWeighted[nb];
        int pf = 0, pb = 0;
        for (int i = 0; i < se.length; i++) {
            c = se[i];
            if (0 == c.Z) {
                backward[pb++] = se[i];
                forward[pf++] = se[i];
            } else if (0 < c.Z) {
                backward[pb++] = se[i];
            } else {
                forward[pf++] = se[i];
            }
            c = null;
        }
        // The chamfer weights are held in Wd, so IntWeights stays false.
        IntWeights = false;
    }

    /**
     * Gives each point a decreasing integer weight from its rounded distance to the centre: d =
     * round(distance) + 1. For the Order 1 cube with step 2, d is 1, 2, 2 and 3 for the centre,
     * face, edge and corner voxels, so max 3 and MAX 7 give the weights 5, 3, 3 and 1.
     */
    public void setLinearWeigths(int step) {
        int d, max = 0;
        Metric metric = new Euclidian();
        CoordinatesWeighted c = null;
        for (int i = 0; i < se.length; i++) {
            c = se[i];
            d = (int) (metric.Distance(c.X, c.Y, c.Z, 0.0, 0.0, 0.0) + 0.5) + 1;
            if (max < d) {
                max = d;
            }
            c = null;
        }

        SumOfWeights = 0;
        // This offset makes the farthest points always get weight 1. Every other point gains step
        // for each unit of rounded distance closer to the centre.
        int MAX = (max * step) + 1;
        for (int i = 0; i < se.length; i++) {
            c = se[i];
            d = (int) (metric.Distance(c.X, c.Y, c.Z, 0.0, 0.0, 0.0) + 0.5) + 1;
            c.Wi = MAX - (step * d);
            SumOfWeights += c.Wi;
            c = null;
        }
        metric = null;
        // Flatness is cleared without checking, even when the rule assigns the same weight to
        // every point.
        Flat = false;
    }

    /**
     * Compares both Wd and Wi of each point with the first one. The method requires at least one
     * point, since se[0] is read unconditionally.
     */
    public boolean CheckIfFlat() {
        double wd = se[0].Wd;
        int wi = se[0].Wi;

        for (int i = 1; i < se.length; i++) {
            if ((Double.compare(wd, se[i].Wd) != 0) || (wi != se[i].Wi)) {
                Flat = false;
                return Flat;
            }
        }

        Flat = true;
        return Flat;
    }

    /**
     * Spreads the Wi values into a dense array of SizeZ x SizeY x SizeX. Each offset is shifted by
     * half the extent, so offset -1 lands at index 0 when the extent is 3. SumOfWeights is then
     * replaced by that array's integral.
     */
    public void GenerateIntArray() {
        dataint = new int[SizeZ][SizeY][SizeX];
        int dx = SizeX >> 1;
        int dy = SizeY >> 1;
        int dz = SizeZ >> 1;
        for (CoordinatesWeighted cw : se) {
            dataint[dz + cw.Z][dy + cw.Y][dx + cw.X] = cw.Wi;
        }
        ArrayFeatures af = new ArrayFeatures();
        SumOfWeights = af.Integral(dataint);
        af = null;
    }

    /**
     * Spreads the Wd values into a dense double array in the same layout, and likewise replaces
     * SumOfWeights.
     */
    public void GenerateDoubleArray() {
        datadouble = new double[SizeZ][SizeY][SizeX];
        int dx = SizeX >> 1;
        int dy = SizeY >> 1;
        int dz = SizeZ >> 1;
        for (CoordinatesWeighted cw : se) {
            datadouble[dz + cw.Z][dy + cw.Y][dx + cw.X] = cw.Wd;
        }
        ArrayFeatures af = new ArrayFeatures();
        SumOfWeights = af.Integral(datadouble);
        af = null;
    }

    /**
     * Gives each point a linear offset into a volume stored z, y, x in row order. With width 10
     * and height 8, the offset (1,-1,1) gives 1 - 10 + 80 = 71.
     */
    public void PreComputePositions(int width, int height) {
        // The work is skipped when the dimensions match the last call, so the positions are
        // recomputed only when the image size changes.
        if ((Width == width) && (Height == height)) {
            return;
        }

        int layersize = width * height;

        CoordinatesWeighted cw;
        for (int i = 0; i < se.length; i++) {
            cw = se[i];
            cw.Pos = cw.X + (cw.Y * width) + (cw.Z * layersize);
            cw = null;
        }

        // Types without run lists leave forward null. Wherever forward is built, backward is built
        // with it, so that case alone is tested.
        if (forward != null) {
            for (int i = 0; i < forward.length; i++) {
                cw = forward[i];
                cw.Pos = cw.X + (cw.Y * width) + (cw.Z * layersize);
                cw = null;
            }
            for (int i = 0; i < backward.length; i++) {
                cw = backward[i];
                cw.Pos = cw.X + (cw.Y * width) + (cw.Z * layersize);
                cw = null;
            }
        }
        Width = width;
        Height = height;
    }

    // GETTERS

    public int LastWidth() {
        return Width;
    }

    public int LastHeight() {
        return Height;
    }

    /**
     * Sums only the Wd weights, which is what the dense double array and the CUSTOMIZED clone rely
     * on.
     */
    public void ComputeSumOfWeights() {
        SumOfWeights = 0;
        for (CoordinatesWeighted cw : se) {
            SumOfWeights += cw.Wd;
        }
    }

    /**
     * Returns the live internal list rather than a copy, so changing it changes the element. It is
     * null after Kill.
     */
    public List<CoordinatesWeighted> getList() {
        return list;
    }

    public CoordinatesWeighted getCoordinates(int i) {
        return list.get(i);
    }

    public Iterator<CoordinatesWeighted> getListIterator() {
        return list.iterator();
    }

    /**
     * Returns the internal array itself. Its points are shared with getList for mask-built
     * elements.
     */
    public CoordinatesWeighted[] getSE() {
        return se;
    }

    public CoordinatesWeighted[] getForward() {
        return forward;
    }

    public CoordinatesWeighted[] getBackward() {
        return backward;
    }

    public int getOrder() {
        return Order;
    }

    public int getType() {
        return Type;
    }

    public int getSizeX() {
        return SizeX;
    }

    public int getSizeY() {
        return SizeY;
    }

    public int getSizeZ() {
        return SizeZ;
    }

    public int getSize() {
        return Size;
    }

    public double getSumOfWeights() {
        return SumOfWeights;
    }

    public boolean isIterable() {
        return Iterable;
    }

    public boolean isHeavy() {
        return Heavy;
    }

    public boolean isFlat() {
        return Flat;
    }

    public boolean hasIntWeights() {
        return IntWeights;
    }

    // SETTERS

    public void ForceNonIterable() {
        this.Iterable = false;
    }

    public void ForceNonHeavy() {
        this.Heavy = false;
    }

    // SPEED SETTINGS

    /**
     * @return true if the fastest algorithm is used, false otherwise
     */
    public boolean useFastestAlgorithmOC() {
        return this.useFastestAlgorithmOC;
    }

    /**
     * @param use Set to true to use the fastest algorithm, false otherwise
     */
    public void FastestAlgorithmOC(boolean use) {
        this.useFastestAlgorithmOC = use;
    }

    // GET AS AN ARRAY

    public int[][][] getWeightsInt() {
        // Built on first call and then cached. Weights changed later, for example by
        // setLinearWeigths, appear only if GenerateIntArray is called again.
        if (dataint == null) {
            GenerateIntArray();
        }
        return dataint;
    }

    public double[][][] getWeightsDouble() {
        // Cached in the same way as the integer array.
        if (datadouble == null) {
            GenerateDoubleArray();
        }
        return datadouble;
    }

    // OTHER METHODS

    public void appendTo(Appendable out) throws IOException {
        // The text output is "Order TYPE". A cube prints as SQUARE. Unknown types
        // fall through to the exception.
        out.append(Order + " ");
        switch (Type) {
        case SPHERE:
            out.append("SPHERE");
            break;
        case CUBE:
            out.append("SQUARE");
            break;
        case LBP:
            out.append("LBP");
            break;
        case EMPTY:
            out.append("EMPTY");
            break;
        case CUSTOMIZED:
            out.append("CUSTOMIZED");
            break;
        case SEGMENTX:
            out.append("SEGMENTX");
            break;
        case SEGMENTY:
            out.append("SEGMENTY");
            break;
        case SEGMENTZ:
            out.append("SEGMENTZ");
            break;
        case MONTANARI:
            out.append("MONTANARI");
            break;
        default:
            throw new IllegalArgumentException(
                    "Default, type not supported: " + Type + ". Must not occured!");
        }
    }

    @Override
    public String toString() {
        // StringBuilder.append never throws IOException, so the catch only satisfies appendTo's
        // signature.
        StringBuilder sb = new StringBuilder(113);
        try {
            appendTo(sb);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public StructuringElement3D Clone() {
        StructuringElement3D clone = null;
        switch (Type) {
        case SPHERE:
        case CUBE:
        case SEGMENTX:
        case SEGMENTY:
        case SEGMENTZ:
        case MONTANARI:
            // Rebuilding from Order and Type runs the same construction, so the clone's points
            // come in the same order as this element's. The copy loops below depend on that
            // pairing by index.
            clone = new StructuringElement3D(Order, Type);
            break;
        case LBP:
            clone = new StructuringElement3D(Order, Type, se.length);
            break;
        case EMPTY:
            clone = new StructuringElement3D(Order, Type);
            break;
        case CUSTOMIZED:
            // A customized element is rebuilt from the dense double array of its current Wd
            // weights. Points whose Wd is below Epsilon therefore drop out of the clone. The
            // array sets the sum from Wd, so this element's own sum is put back.
            double sum = SumOfWeights;
            this.GenerateDoubleArray();
            SumOfWeights = sum;
            clone = new StructuringElement3D(datadouble);
            break;
        default:
            throw new IllegalStateException("Default, unknown type: " + Type);
        }

        // EMPTY has no point arrays to copy.
        if (Type == EMPTY) {
            return clone;
        }
        CoordinatesWeighted coord, coordclone;
        CoordinatesWeighted[] seclone = clone.getSE();

        // Copies the weights and precomputed positions, so that weights changed after
        // construction, such as linear weights, carry over.
        for (int i = 0; i < se.length; i++) {
            coordclone = seclone[i];
            coord = se[i];
            coordclone.Wi = coord.Wi;
            coordclone.Wd = coord.Wd;
            coordclone.Pos = coord.Pos;
            coord = null;
            coordclone = null;
        }

        // The run lists exist for both elements exactly when forward is non-null, because both are
        // built by the same type.
        if (forward != null) {
            seclone = clone.getForward();
            for (int i = 0; i < forward.length; i++) {
                coordclone = seclone[i];
                coord = forward[i];
                coordclone.Wi = coord.Wi;
                coordclone.Wd = coord.Wd;
                coordclone.Pos = coord.Pos;
                coord = null;
                coordclone = null;
            }
            seclone = clone.getBackward();
            for (int i = 0; i < backward.length; i++) {
                coordclone = seclone[i];
                coord = backward[i];
                coordclone.Wi = coord.Wi;
                coordclone.Wd = coord.Wd;
                coordclone.Pos = coord.Pos;
                coord = null;
                coordclone = null;
            }
        }
        // The clone keeps this element's sum, whether its weights are held in Wi or in Wd.
        clone.SumOfWeights = SumOfWeights;
        return clone;
    }

}
