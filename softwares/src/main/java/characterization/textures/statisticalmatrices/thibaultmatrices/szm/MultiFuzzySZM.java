/*
 * Computes sixteen size-zone texture features for a gray image or a DV volume by summing zone
 * statistics from several reductions, each one weighted by an entry of Coefficients. One family of
 * Compute methods runs a FuzzyGLR at each fuzziness level from fuzzyend down to fuzzystart. When
 * FillMatrix is set it adds the zones into matrix, and otherwise it collects the scaled zones into
 * list or list3d. The other family asks a FuzzySZM for matrices at 2, 4, 8 and more gray levels
 * and spreads each one over the full gray range. Every path ends in ComputeFeatures, which reads
 * matrix if it exists and the zone list if not, and writes Sum and Features.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.szm;

import arrays.ArrayFeatures;
import arrays.ArrayNew;
import arrays.ArrayOperations;

import characterization.ComputableFeatures;
import characterization.textures.statisticalmatrices.FuzzyZone;
import characterization.textures.statisticalmatrices.FuzzyZone3D;
import characterization.textures.statisticalmatrices.FuzzyZone3DComparatorColor;
import characterization.textures.statisticalmatrices.FuzzyZone3DComparatorSize;
import characterization.textures.statisticalmatrices.FuzzyZoneComparatorColor;
import characterization.textures.statisticalmatrices.FuzzyZoneComparatorSize;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageComparator;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

import mathematics.functions.Function;
import mathematics.functions.LinearFunctions;

import processing.reducer.ColorReducer;
import processing.reducer.FuzzyGLR;

public class MultiFuzzySZM implements ComputableFeatures
{
    /**
     * Used only by the multi-resolution Compute methods, which read its public matrix after each
     * FillMatrix call.
     */
    private final FuzzySZM fszm = new FuzzySZM();
    /**
     * Holds the reducer of the level being processed, and is set back to null once that level is
     * done.
     */
    private FuzzyGLR glr = null;
    /**
     * Zones from every fuzzy level of the last 2D Compute. It is only filled when FillMatrix is
     * false, and is cleared at the start of the next 2D Compute.
     */
    private List<FuzzyZone> list = null;
    private List<FuzzyZone3D> list3d = null;
    /**
     * Rows are gray levels (the zone Color) and columns are zone sizes. Staying null after a
     * Compute is what sends ComputeFeatures to the zone-list path.
     */
    private double [][] matrix = null;
    /**
     * One weight per reduction. The fuzzy Compute methods index it from its last entry downwards,
     * and the multi-resolution ones index it by the power of two of the level count.
     */
    private double [] Coefficients = null;
    /**
     * Sixteen values in the same order as FeaturesNames. They are overwritten in place by each
     * Compute.
     */
    private double [] Features = new double [16];
    /**
     * Total weight of all zones or matrix cells. Every feature except ZPC divides by it. With no
     * zones it is zero, and the ratios then come out NaN or infinite under double arithmetic.
     */
    private double Sum = .0D;
    private String [] FeaturesNames = 
    {
        "MultiFuzzySZM_SZE",       //Short Zones Emphasis
        "MultiFuzzySZM_LZE",       //Long Zones Emphasis
        "MultiFuzzySZM_LGZE",      //Low Gray-Level Zones Emphasis
        "MultiFuzzySZM_HGZE",      //High Gray-Level Zones Emphasis
        "MultiFuzzySZM_SZLGE",     //Short Zones Low Gray-Level Emphasis
        "MultiFuzzySZM_SZHGE",     //Short Zones High Gray-Level Emphasis
        "MultiFuzzySZM_LZLGE",     //Large Zones Low Gray-Level Emphasis
        "MultiFuzzySZM_LZHGE",     //Large Zones High Gray-Level Emphasis
        "MultiFuzzySZM_GLNU",      //Gray-Level Non-Uniformity
        "MultiFuzzySZM_SZNU",      //Size-Zone Non-Uniformity
        "MultiFuzzySZM_ZPC",       //Zone Percentage
        "MultiFuzzySZM_BARYGL",    //Gray-Level Mean
        "MultiFuzzySZM_BARYS",     //Zone Size Mean
        "MultiFuzzySZM_VARGL",     //Gray-Level Variance
        "MultiFuzzySZM_VARS",      //Zone Size Variance
        "MultiFuzzySZM_ORIE",      //Orientation of the main axis
    };
    private boolean FillMatrix = false;
    /**
     * With these defaults (start 1, end 5, step 2) the fuzzy Compute methods run three levels: 5,
     * 3 and 1.
     */
    private int mode = -1;
    private int ForbiddenValue = -1;
    private boolean EightConnex = true;
    private boolean TwentySixConnex = true;
    private int fuzzystart = 1;
    private int fuzzyend = 5;
    private int step = 2;
    private final ArrayFeatures AF = new ArrayFeatures();

    
    @Override
    public synchronized void Kill()
    {
        // Nothing in the class recreates Features or FeaturesNames. After this call, computing or
        // asking for names fails with a NullPointerException.
        fszm.Kill();
        
        Features = null;
        FeaturesNames = null;
        matrix = null;
        Coefficients = null;
        glr = null;
        if(list != null)
        {
            list.clear();
        }
        list = null;
        if(list3d != null)
        {
            list3d.clear();
        }
        list3d = null;        
    }    
    
    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {
        // Uses the mode, connectivity and fuzzy range last stored by Parameters or by an earlier
        // full Compute call.
        Compute(image, mask, mode, ForbiddenValue, EightConnex, fuzzystart, fuzzyend, step, nbCPU);
    }    
    
    //modes: 
    //  -1: number of occurrences 
    //  -2: probabilities 
    //  -3: probabilities, reusing a reduced image
    public void Compute(BufferedImage image, BufferedImage mask, int mode, int ForbiddenValue, boolean EightConnex, int fuzzystart, int fuzzyend, int step, int nbCPU)
    {
        // Reduces the image once per fuzzy level, from fuzzyend down to fuzzystart, and merges the
        // zones of all levels with their level weights. The features are then computed from the
        // merged result.
        BufferedImage reduced = null;
        Iterator<FuzzyZone> iter = null;
        FuzzyZone zone = null;
        double c;
        int fuzzy;
        int maxsize;
        int height;
        int n;
        
        // The array is sized only when it is null or too short for the range. A long enough array
        // is reused, which keeps weights set through Parameters.
        if(Coefficients == null || Coefficients.length < 1 + (fuzzyend - fuzzystart) / step)
        {
            // Integer division sets the level count. For example, start 1, end 6, step 2 gives 1 +
            // 5/2 = 3 levels: 6, 4 and 2, so 1 itself is never run. A step of zero throws
            // ArithmeticException here.
            AllocCoefficients(1 + (fuzzyend - fuzzystart) / step);
        }
        
        // Stored so that the short Compute overloads and FeaturesNames reuse the same settings.
        this.mode = mode;
        this.ForbiddenValue = ForbiddenValue;
        this.EightConnex = EightConnex;
        this.fuzzystart = fuzzystart;
        this.fuzzyend = fuzzyend;
        this.step = step;
        
        // Resetting matrix to null is what lets ComputeFeatures pick the list path when FillMatrix
        // is false.
        matrix = null;
        if(list != null)
        {
            list.clear();
        }
        // The number of possible gray values becomes the row count of matrix, so every zone Color
        // must be below it.
        switch(image.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
                    height = 256;
            break;
            case BufferedImage.TYPE_USHORT_GRAY:
                    height = 65536;
            break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        
        BufferedImage im = null;
        // With a mask, the image is first combined with it by a comparison on mask != 0 that
        // involves ForbiddenValue. The result im, not the input image, is what each level reduces.
        if(mask != null)
        {
            im = ImageNew.Clone(image);
            ImageComparator.Compare(mask, "!=", 0, im, ForbiddenValue, im);
        }
        else
        {
            im = image;
        }

        // n walks Coefficients from its end. With three levels and a length-3 array, fuzzy 5, 3
        // and 1 take weights 2, 1 and 0. With a length-5 array from Parameters they take 4, 3 and
        // 2, and entries 0 and 1 go unused.
        for(fuzzy=fuzzyend, n=Coefficients.length-1; fuzzystart<=fuzzy; fuzzy-=step, n--)
        {
            // A new reducer is built per level, using 8- or 4-neighbour connectivity and a
            // membership function built from the current fuzzy value.
            glr = new FuzzyGLR(fuzzy, EightConnex ? 8 : 4, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy));
            c = Coefficients[n];

            // For BestFuzzyTexture, reduced survives across loop passes. It is only allocated on
            // the first level or if its shape stops matching im. The other modes pass null.
            switch(mode)
            {
                case FuzzySZM.AllUniqueFuzzyZones:
                case FuzzySZM.AllPossibleFuzzyZones:
                        reduced = null;
                        break;
                case FuzzySZM.BestFuzzyTexture:
                        if(reduced == null || !ImageTools.areDimensionsAndTypeEqual(im, reduced))
                        {
                            reduced = ImageNew.Same(im);
                        }
                        break;
                default:
                    throw new IllegalArgumentException("Unknown mode: " + mode);
            } 
            glr.Reduce(im, reduced, ForbiddenValue, nbCPU);
            
            if(FillMatrix)
            {            
                // A first pass over the zones finds the largest size, because matrix needs a
                // column for every size from 0 to maxsize.
                for(maxsize=0, iter=glr.FuzzyZones().iterator(); iter.hasNext();)
                {
                    zone = iter.next();
                    if(maxsize < zone.Size)
                    {
                        maxsize = zone.Size;
                    }
                    zone = null;
                }    
                iter = null;       
                
                if(matrix == null)
                {
                    matrix = new double[height][maxsize+1];
                }
                else if(matrix[0].length < maxsize+1)
                {
                    double [][] mat = new double [height][maxsize+1];
                    ArrayNew.CopyRough(matrix, mat);
                    matrix = null;
                    matrix = mat;
                    mat = null;
                }
                
                for(iter=glr.FuzzyZones().iterator(); iter.hasNext();)
                {
                    zone = iter.next();
                    // AllPossibleFuzzyZones also multiplies by the zone Counter. The same rule is
                    // applied by the list path when it reads the zones.
                    switch(mode)
                    {
                        case FuzzySZM.BestFuzzyTexture:
                        case FuzzySZM.AllUniqueFuzzyZones:
                            matrix[zone.Color][zone.Size] += c * zone.Probability;
                        break;
                        case FuzzySZM.AllPossibleFuzzyZones:
                            matrix[zone.Color][zone.Size] += c * zone.Probability * zone.Counter;
                        break;
                        default:
                            throw new IllegalArgumentException("Unknown mode: " + mode);
                    }
                    zone = null;
                }
                iter = null;
            }
            else
            {
                // Zones from all levels go into one list. Their level weight c is folded into
                // their probability, the value every feature reads on this path.
                if(list == null)
                {
                    list = new LinkedList<>();
                }
                for(iter=glr.FuzzyZones().iterator(); iter.hasNext();)
                {
                    zone = iter.next();
                    // The list holds the reducer's own zone objects, and each one's Probability is
                    // scaled in place rather than on a copy.
                    zone.Probability *= c;
                    list.add(zone);
                }
                iter = null;
            }
            
            // Freed after its zones have been used, so at most one reducer is alive at a time.
            glr.Kill();
            glr = null;
        }
        
        // Dimension 2 tells ComputeFeatures to read list, not list3d, when no matrix was built.
        ComputeFeatures(2);
        
    } 
    
    /**
     * Multi-resolution variant. For n = 2, 4, 8 and so on up to the number of gray values, it gets
     * an n-level size-zone matrix from fszm and adds it, weighted by Coefficients[nb], into a
     * full-range matrix. The result always goes through the matrix feature path, whatever
     * FillMatrix says.
     */
    public void Compute(BufferedImage image, BufferedImage mask, boolean FixedSize, int nbSizes, ColorReducer reducer, int ForbiddenValue, Function function, int radius, boolean EightConnex, int nbCPU)
    {    
        double [][] m = null;
        int nb;
        int GrayLevelMax;
        int x, y, i, width, n;

        switch(image.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
                GrayLevelMax = 256; 
                
                // An 8-bit image has 8 powers of two from 2 to 256, so exactly 8 weights are
                // needed. An array of any other length is replaced by eight weights of 1.0.
                if(Coefficients == null || Coefficients.length != 8)
                {
                    AllocCoefficients(8);
                }
                if(Coefficients.length != 8)
                {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + Coefficients.length);
                }                
            break;
            case BufferedImage.TYPE_USHORT_GRAY:
                GrayLevelMax = 65536;

                if(Coefficients == null || Coefficients.length != 16)
                {
                    AllocCoefficients(16);
                }
                if(Coefficients.length != 16)
                {
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " +  Coefficients.length);
                }
            break;
            default:
                throw new IllegalArgumentException("Only gray level images supported.");
        }
        matrix = null;
        
        // nb counts the passes, so n = 2 uses Coefficients[0] and n = 256 uses Coefficients[7]. A
        // 16-bit image runs 16 passes, up to n = 65536.
        for(n=2, nb=0; n<=GrayLevelMax; n<<=1, nb++)
        {
            fszm.FillMatrix(image, mask, FixedSize, nbSizes, reducer, n, ForbiddenValue, function, radius, EightConnex, nbCPU);
            m = fszm.matrix;

            // The column count is fixed by this first pass (n = 2). Later passes write their
            // columns into these same columns.
            if(matrix == null)
            {
                matrix = new double[GrayLevelMax][m[0].length];
                ArrayOperations.Fill(matrix, .0D);
            }

            //each of the n levels covers step gray levels of the full matrix
            int step = GrayLevelMax/n;
            for(width=m[0].length, x=0; x<width; x++)
            {
                for(y=0; y<n; y++)
                {
                    for(i=0; i<step; i++)
                    {
                        // For example, with 256 gray values and n = 4, step is 64 and nb is 1. Row
                        // 1 of m, weighted by Coefficients[1], is added to rows 64 to 127 of
                        // matrix in the same column.
                        matrix[y*step+i][x] += Coefficients[nb] * m[y][x];
                    }
                }
            }
            m = null;
        }
        
        ComputeFeatures(2);
    }   
    
    @Override
    public void Compute(DV dv, int nbCPU) 
    {
        // Passes TwentySixConnex, which Parameters sets to the same value as EightConnex.
        Compute(dv, mode, ForbiddenValue, TwentySixConnex, fuzzystart, fuzzyend, step, nbCPU);
    }
    
    //modes: 
    //  -1: number of occurrences 
    //  -2: probabilities 
    //  -3: probabilities, reusing a reduced DV
    public void Compute(DV dv, int mode, int ForbiddenValue, boolean TwentySixConnex, int fuzzystart, int fuzzyend, int step, int nbCPU)
    {
        // Volume version of the fuzzy multi-level computation. It follows the same level order,
        // coefficient indexing, modes and list or matrix paths as the 2D version, but works on
        // FuzzyZone3D objects and list3d.
        DV reduced = null;
        Iterator<FuzzyZone3D> iter = null;
        FuzzyZone3D zone = null;
        double c;
        int fuzzy;
        int maxsize;
        int height;
        int n;
        
        if(Coefficients == null || Coefficients.length < 1 + (fuzzyend - fuzzystart) / step)
        {
            AllocCoefficients(1 + (fuzzyend - fuzzystart) / step);
        }
        
        this.mode = mode;
        this.ForbiddenValue = ForbiddenValue;
        this.TwentySixConnex = TwentySixConnex;
        this.fuzzystart = fuzzystart;
        this.fuzzyend = fuzzyend;
        this.step = step;
        
        matrix = null;
        if(list3d != null)
        {
            list3d.clear();
        }
        
        switch(dv.Type)
        {
            case DV.TYPE_BYTE_GRAY:
                height = 256;
            break;
            case DV.TYPE_SHORT_GRAY:
                height = 65536;
            break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }      
        
        for(fuzzy=fuzzyend, n=Coefficients.length-1; fuzzystart<=fuzzy; fuzzy-=step, n--)
        {
            // 26- or 6-neighbour connectivity in 3D, in place of 8 or 4 in 2D.
            glr = new FuzzyGLR(fuzzy, TwentySixConnex ? 26 : 6, LinearFunctions.DecreasingLinearFrom_01_N0(fuzzy));
            c = Coefficients[n];
            
            switch(mode)
            {
                case FuzzySZM.AllUniqueFuzzyZones:
                case FuzzySZM.AllPossibleFuzzyZones:
                    reduced = null;
                break;
                case FuzzySZM.BestFuzzyTexture:
                    // As in 2D, one reduced DV buffer is kept across levels for BestFuzzyTexture.
                    if(reduced == null || !DvTools.areDimensionsAndTypeEqual(dv, reduced))
                    {
                        reduced = DvNew.Same(dv);
                    }                    
                break;
                default:
                    throw new IllegalArgumentException("Unknown mode: " + mode);
                
            }
            glr.Reduce(dv, reduced, ForbiddenValue, nbCPU);
            
            if(FillMatrix)
            {
                for(maxsize=0, iter=glr.FuzzyZones3D().iterator(); iter.hasNext();)
                {
                    zone = iter.next();
                    if(maxsize < zone.Size)
                    {
                        maxsize = zone.Size;
                    }
                    zone = null;
                }      
                iter = null;
                
                if(matrix == null)
                {
                    matrix = new double[height][maxsize+1];
                }
                else if(matrix[0].length < maxsize+1)
                {
                    double [][] mat = new double [height][maxsize+1];
                    ArrayNew.CopyRough(matrix, mat);
                    matrix = null;
                    matrix = mat;
                    mat = null;
                }            
                
                for(iter=glr.FuzzyZones3D().iterator(); iter.hasNext();)
                {
                    zone = iter.next();
                    switch(mode)
                    {
                        case FuzzySZM.BestFuzzyTexture:
                        case FuzzySZM.AllUniqueFuzzyZones:
                            matrix[zone.Color][zone.Size] += c * zone.Probability;
                        break;
                        case FuzzySZM.AllPossibleFuzzyZones:
                            matrix[zone.Color][zone.Size] += c * zone.Probability * zone.Counter;
                        break;
                        default:
                            throw new IllegalArgumentException("Unknown mode: " + mode);
                    }
                    zone = null;                
                }
                iter = null;
            }
            else
            {
                if(list3d == null)
                {
                    list3d = new LinkedList<>();
                }
                for(iter=glr.FuzzyZones3D().iterator(); iter.hasNext();)
                {
                    zone = iter.next();
                    // Zone objects are scaled in place by the level weight before being kept, so
                    // every feature on the list path reads weighted probabilities.
                    zone.Probability *= c;
                    list3d.add(zone);
                }
                iter = null;
            }            
            glr.Kill();
            glr = null;
        }
        
        // Dimension 3 makes the list path read list3d.
        ComputeFeatures(3); 
        
    }    
    
    /**
     * Volume version of the multi-resolution computation. It needs the same 8 or 16 weights and
     * uses the same spreading of each n-level matrix over the full gray range.
     */
    public void Compute(DV dv, boolean FixedSize, int nbSizes, ColorReducer reducer, int ForbiddenValue, Function function, int radius, boolean TwentySixConnex, int nbCPU)
    {
        int GrayLevelMax;
        double [][] m = null;
        int nb;
        int x, y, i, width, n;
        
        switch(dv.Type)
        {
            case DV.TYPE_BYTE_GRAY:
                    GrayLevelMax = 256; 

                    if(Coefficients == null || Coefficients.length != 8)
                    {
                        AllocCoefficients(8);
                    }
                    if(Coefficients.length != 8)
                    {
                        throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY DV): " + Coefficients.length);
                    }
            break;
            case DV.TYPE_SHORT_GRAY:
                    GrayLevelMax = 65536;

                    if(Coefficients == null || Coefficients.length != 16)
                    {
                        AllocCoefficients(16);
                    }
                    if(Coefficients.length != 16)
                    {
                        throw new Error("Wrong number of coefficients (16 waited for SHORT_GRAY DV): " +  Coefficients.length);
                    }            
            break;        
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }
        matrix = null;
        
        for(n=2, nb=0; n<=GrayLevelMax; n<<=1, nb++)
        {
            fszm.FillMatrix(dv, FixedSize, nbSizes, reducer, n, ForbiddenValue, function, radius, TwentySixConnex, nbCPU);
            m = fszm.matrix;

            if(matrix == null)
            {
                int Width = m[0].length;
                matrix = new double[GrayLevelMax][Width];
                ArrayOperations.Fill(matrix, .0D);
            }

            //each of the n levels covers step gray levels of the full matrix
            int step = GrayLevelMax/n;
            for(width=m[0].length, x=0; x<width; x++)
            {
                for(y=0; y<n; y++)
                {
                    for(i=0; i<step; i++)
                    {
                        // Each coarse level's value is copied into all step rows it covers. With
                        // 65536 gray values and n = 2, step is 32768 and each row of m fills half
                        // of matrix.
                        matrix[y*step+i][x] += Coefficients[nb] * m[y][x];
                    }
                }
            }
            m = null;
        }
        
        ComputeFeatures(3);      
    }    
    
    @Override
    public int ForbiddenValue()
    {
        return ForbiddenValue;
    }
    
    /**
     * Every weight is set to 1.0, so all levels count equally. Weights set through Parameters are
     * lost whenever this runs.
     */
    public void AllocCoefficients(int size)
    {
        Coefficients = null;
        Coefficients = new double [size];
        Arrays.fill(Coefficients, 1.0D);
    }
    
    /**
     * Order: fuzzystart, fuzzyend, step, mode, ForbiddenValue, connectivity flag, weights array.
     * The casts need Integer, Boolean and double[] objects, or a ClassCastException is thrown.
     */
    @Override
    public void Parameters(Object ... parameters)
    {
        if(parameters.length != 7)
        {
            throw new IllegalArgumentException("7 parameters required.");
        }
        
        fuzzystart = (int) parameters[0];
        fuzzyend = (int) parameters[1];
        step = (int) parameters[2];
        mode = (int) parameters[3];
        ForbiddenValue = (int) parameters[4];
        EightConnex = TwentySixConnex = (boolean) parameters[5];
        // Copied, so later changes to the caller's array do not reach the weights. The fuzzy
        // Compute methods keep this array whenever it is at least as long as the level count.
        Coefficients = Arrays.copyOf((double[]) parameters[6], ((double[]) parameters[6]).length);
    }    
    
    private void ComputeFeatures(int dim)
    {
        // The list path is taken only when no matrix exists. A multi-resolution Compute sets
        // matrix even with FillMatrix false, so it always goes through the matrix methods below.
        if(!FillMatrix && matrix == null)
        {
            switch(dim)
            {
                case 2:
                    ComputeFeaturesFromFZ();
                break;
                case 3:
                    ComputeFeaturesFromFZ3D();
                break;
                default:
                    throw new Error("Must not occur.");
            }
            return;
        }
        
        // Sum must be set before the feature methods run, since each of them divides by it.
        Sum = AF.Sum(matrix);
        
        Features[0] = SZE();
        Features[1] = LZE();
        Features[2] = LGZE();
        Features[3] = HGZE();
        Features[4] = SZLGE();
        Features[5] = SZHGE();
        Features[6] = LZLGE();
        Features[7] = LZHGE();
        Features[8] = GLNU();
        Features[9] = SZNU();
        Features[10] = ZPC();
        Features[11] = BARYGL();
        Features[12] = BARYS();
        // Must follow 11 and 12: the spreads and the orientation are measured around the gray and
        // size means computed just above.
        Features[13] = VARGL(Features[11]);
        Features[14] = VARS(Features[12]);
        Features[15] = ORIE(Features[11], Features[12]);
    }    
    
    /**
     * Same sixteen features as the matrix methods, computed directly from the zone list. Color and
     * Size play the role of row and column, and each zone adds its probability, times Counter in
     * AllPossibleFuzzyZones mode. The first pass fills the two queues and every per-zone sum, and
     * later passes give the non-uniformities, spreads and orientation.
     */
    private void ComputeFeaturesFromFZ()
    {
        double m11, m02, m20, a, b, c, bgl, bs, mn, ms, v, vargl, vars, val;
        double coef = 1.0D;
        double n2, s2;
        // The queues are extra copies of the list, ordered by the Color and Size comparators. The
        // grouping loops below rely on that order to see equal values one after another.
        PriorityQueue <FuzzyZone>
                pqcolor = new PriorityQueue(list.size()+13, new FuzzyZoneComparatorColor()), 
                pqsize = new PriorityQueue(list.size()+13, new FuzzyZoneComparatorSize());
        FuzzyZone fz;
        Iterator<FuzzyZone> iter;
        double glnu, sznu, se, le, lge, hge, slge, shge, llge, lhge, zpc;
        
        // Sum here is the class field, so it keeps this list total for later reads.
        bgl = bs = glnu = sznu = Sum = se = le = lge = hge = slge = shge = llge = lhge = zpc = .0D;
        for(iter=list.iterator(); iter.hasNext();)
        {
            fz = iter.next();

            pqcolor.add(fz);
            pqsize.add(fz);

            // coef starts at 1.0 and, in AllPossibleFuzzyZones mode, follows each zone's Counter.
            // Otherwise it stays 1.
            if(mode == FuzzySZM.AllPossibleFuzzyZones)
            {
                coef = fz.Counter;
            }

            val = coef * fz.Probability;
            // The +1 shifts gray level 0 and size 0 to 1, so the inverse emphases never divide by
            // zero. Matrix cell (n, s) is weighted in the same way.
            n2 = (double) (fz.Color+1) * (fz.Color+1);
            s2 = (double) (fz.Size+1) * (fz.Size+1);

            Sum += val;
            se += val / (fz.Size+1) / (fz.Size+1);
            le += val * s2;
            lge += val / n2;
            hge += val * n2;
            slge += val / n2 / (fz.Size+1) / (fz.Size+1);

            v = (double) (fz.Color+1) / (fz.Size+1);
            shge += val * v * v;

            v = (double) (fz.Size+1) / (fz.Color+1);
            llge += val * v * v;

            lhge += val * n2 * s2;

            zpc += val * (fz.Size+1);

            bgl += val * (fz.Color+1);
            bs += val * (fz.Size+1);

            fz = null;
        }
        iter = null;

        Features[0] = se / Sum;
        Features[1] = le / Sum;
        Features[2] = lge / Sum;
        Features[3] = hge / Sum;
        Features[4] = slge / Sum;
        Features[5] = shge / Sum;
        Features[6] = llge / Sum;
        Features[7] = lhge / Sum;
        // Zone count over covered area: a single zone of value 2 at Size 3 gives 2 / (2 * 4) =
        // 0.25.
        Features[10] = Sum / zpc;

        mn = bgl / Sum;
        ms = bs / Sum;

        Features[11] = mn;
        Features[12] = ms;

        // v sums the values of one Color and is squared when the next zone has another Color or
        // the queue is empty. For example, Color 3 values 0.5 and 0.25 and Color 7 value 1 give
        // 0.75² + 1² = 1.5625, and with Sum 1.75 the feature is about 0.893.
        for(v=.0D, glnu=.0D; !pqcolor.isEmpty();)
        {
            fz = pqcolor.poll();

            v += fz.Probability * (mode == FuzzySZM.AllPossibleFuzzyZones ? fz.Counter : 1);

            if(pqcolor.peek() == null || pqcolor.peek().Color != fz.Color)
            {
                glnu += v * v;
                v = .0D;
            }
        }
        Features[8] = glnu / Sum;

        // Same grouping as the gray-level loop, but on equal Size, which gives size-zone
        // non-uniformity.
        for(v=.0D, sznu=.0D; !pqsize.isEmpty();)
        {
            fz = pqsize.poll();

            v += fz.Probability * (mode == FuzzySZM.AllPossibleFuzzyZones ? fz.Counter : 1);

            if(pqsize.peek() == null || pqsize.peek().Size != fz.Size)
            {
                sznu += v * v;
                v = .0D;
            }
        }
        Features[9] = sznu / Sum;

        for(vars=.0D, vargl=.0D, iter=list.iterator(); iter.hasNext();)
        {
            fz = iter.next();

            if(mode == FuzzySZM.AllPossibleFuzzyZones)
            {
                coef = fz.Counter;
            }

            val = coef * fz.Probability;
            // The squared deviation of the level from the mean is weighted by the zone value, as
            // in the matrix path, and the result is the square root, not the variance.
            v = (fz.Color+1) - mn;
            vargl += val * v * v;

            v = (fz.Size+1) - ms;
            vars += val * v * v;

            fz = null;
        }
        iter = null;

        Features[13] = Math.sqrt(vargl/Sum);
        Features[14] = Math.sqrt(vars/Sum);

        // m11 sums gray times size, m02 squared gray and m20 squared size, each weighted by the
        // zone value.
        m11 = m02 = m20 = .0D;
        for(iter=list.iterator(); iter.hasNext();)
        {
            fz = iter.next();

            if(mode == FuzzySZM.AllPossibleFuzzyZones)
            {
                coef = fz.Counter;
            }

            val = coef * fz.Probability;
            m11 += (double) (fz.Color+1) * (fz.Size+1) * val;
            m02 += (double) (fz.Color+1) * (fz.Color+1) * val;
            m20 += (double) (fz.Size+1) * (fz.Size+1) * val;

            fz = null;
        }
        iter = null;

        // a is the size variance, c the gray variance and b their covariance, each taken as a
        // moment over Sum minus the product of the means.
        a = m20 / Sum - ms * ms;
        b = m11 / Sum - mn * ms;
        c = m02 / Sum - mn * mn;

        // The result lies between -π/4 and π/4. If a equals c and b is nonzero the ratio is
        // infinite and gives ±π/4, and if b is also zero the result is NaN.
        Features[15] = Math.atan(2*b/(a-c)) / 2;
    }    
    
    /**
     * The FuzzyZone3D counterpart of ComputeFeaturesFromFZ, reading list3d. Each formula, the
     * Counter rule and the grouping through the two ordered queues are the same.
     */
    private void ComputeFeaturesFromFZ3D()
    {
        double m11, m02, m20, a, b, c, bgl, bs, mn, ms, v, vargl, vars, val;
        double coef = 1.0D;
        double n2, s2;
        PriorityQueue <FuzzyZone3D>
                pqcolor = new PriorityQueue(list3d.size()+13, new FuzzyZone3DComparatorColor()), 
                pqsize = new PriorityQueue(list3d.size()+13, new FuzzyZone3DComparatorSize());
        FuzzyZone3D fz;
        Iterator<FuzzyZone3D> iter;
        double glnu, sznu, se, le, lge, hge, slge, shge, llge, lhge, zpc;
        
        bgl = bs = glnu = sznu = Sum = se = le = lge = hge = slge = shge = llge = lhge = zpc = .0D;
        for(iter=list3d.iterator(); iter.hasNext();)
        {
            fz = iter.next();

            pqcolor.add(fz);
            pqsize.add(fz);

            if(mode == FuzzySZM.AllPossibleFuzzyZones)
            {
                coef = fz.Counter;
            }

            val = coef * fz.Probability;
            n2 = (double) (fz.Color+1) * (fz.Color+1);
            s2 = (double) (fz.Size+1) * (fz.Size+1);

            Sum += val;
            se += val / (fz.Size+1) / (fz.Size+1);
            le += val * s2;
            lge += val / n2;
            hge += val * n2;
            slge += val / n2 / (fz.Size+1) / (fz.Size+1);

            v = (double) (fz.Color+1) / (fz.Size+1);
            shge += val * v * v;

            v = (double) (fz.Size+1) / (fz.Color+1);
            llge += val * v * v;

            lhge += val * n2 * s2;

            zpc += val * (fz.Size+1);

            bgl += val * (fz.Color+1);
            bs += val * (fz.Size+1);

            fz = null;
        }
        iter = null;
        
        Features[0] = se / Sum;
        Features[1] = le / Sum;
        Features[2] = lge / Sum;
        Features[3] = hge / Sum;
        Features[4] = slge / Sum;
        Features[5] = shge / Sum;
        Features[6] = llge / Sum;
        Features[7] = lhge / Sum;
        Features[10] = Sum / zpc;
        
        mn = bgl / Sum;
        ms = bs / Sum;

        Features[11] = mn;
        Features[12] = ms;

        for(v=.0D, glnu=.0D; !pqcolor.isEmpty();)
        {
            fz = pqcolor.poll();
            
            v += fz.Probability * (mode == FuzzySZM.AllPossibleFuzzyZones ? fz.Counter : 1);

            if(pqcolor.peek() == null || pqcolor.peek().Color != fz.Color)
            {
                glnu += v * v;
                v = .0D;
            }
        }
        Features[8] = glnu / Sum;  
        
        for(v=.0D, sznu=.0D; !pqsize.isEmpty();)
        {
            fz = pqsize.poll();
            
            v += fz.Probability * (mode == FuzzySZM.AllPossibleFuzzyZones ? fz.Counter : 1);

            if(pqsize.peek() == null || pqsize.peek().Size != fz.Size)
            {
                sznu += v * v;
                v = .0D;
            }
        }
        Features[9] = sznu / Sum;        
        
        for(vars=.0D, vargl=.0D, iter=list3d.iterator(); iter.hasNext();)
        {
            fz = iter.next();
            
            if(mode == FuzzySZM.AllPossibleFuzzyZones)
            {
                coef = fz.Counter;
            }
            
            val = coef * fz.Probability;
            v = (fz.Color+1) - mn;
            vargl += val * v * v;

            v = (fz.Size+1) - ms;
            vars += val * v * v;

            fz = null;
        }
        iter = null;
        
        Features[13] = Math.sqrt(vargl/Sum);
        Features[14] = Math.sqrt(vars/Sum);
        
        m11 = m02 = m20 = .0D;
        for(iter=list3d.iterator(); iter.hasNext();)
        {
            fz = iter.next();
            
            if(mode == FuzzySZM.AllPossibleFuzzyZones)
            {
                coef = fz.Counter;
            }
            
            val = coef * fz.Probability;
            m11 += (double) (fz.Color+1) * (fz.Size+1) * val;
            m02 += (double) (fz.Color+1) * (fz.Color+1) * val;
            m20 += (double) (fz.Size+1) * (fz.Size+1) * val;
            
            fz = null;
        }
        iter = null;
        
        a = m20 / Sum - ms * ms;
        b = m11 / Sum - mn * ms;
        c = m02 / Sum - mn * mn;
        
        Features[15] = Math.atan(2*b/(a-c)) / 2;
    }
    
    /**
     * Short zone emphasis: each cell is divided by the square of its shifted size. A cell of 3 in
     * column 2 adds 3 / 9 ≈ 0.333 before division by Sum. Zero cells are skipped, since they would
     * add nothing.
     */
    private double SZE()
    {
        double val = .0D;
        int s;
        
        for(double [] m : matrix)
        {
            for(s=0; s<m.length; s++)
            {
                if(Double.compare(m[s], .0D) != 0)
                {
                    val += m[s] / (s+1) / (s+1);
                }
            }
        }
        return val / Sum;
    }
    
    /**
     * Long zone emphasis: each cell is multiplied by (s+1)², so column 2 counts nine times its
     * value.
     */
    private double LZE()
    {
        double val = .0D;
        int s;
        
        for(double [] m : matrix)
        {
            for(s=0; s<m.length; s++)
            {
                if(Double.compare(m[s], .0D) != 0)
                {
                    val += m[s] * ((double) (s+1) * (s+1));
                }
            }
        }
        return val / Sum;        
    }

    /**
     * Row index n is the gray level. Every row shares the length of row 0 because matrix is always
     * allocated here as a rectangle.
     */
    private double LGZE()
    {
        double val = .0D;
        double n2;
        int n, s;

        for(n=0; n<matrix.length; n++)
        {
            n2 = (double) (n+1) * (n+1);
            for(s=0; s<matrix[0].length; s++)
            {
                if(Double.compare(matrix[n][s], .0D) != 0)
                {
                    val += matrix[n][s] / n2;
                }
            }
        }
        
        return val / Sum;
    } 
    
    /**
     * High gray-level emphasis: each cell is weighted by (n+1)², with n taken from the row.
     */
    private double HGZE()
    {
        double val = .0D;
        double n2;
        int n, s;

        for(n=0; n<matrix.length; n++)
        {
            n2 = (double) (n+1) * (n+1);
            for(s=0; s<matrix[0].length; s++)
            {
                val += matrix[n][s] * n2;
            }
        }
        
        return val / Sum;
    }    

    /**
     * Each cell is divided by both the squared shifted gray level and the squared shifted size.
     */
    private double SZLGE()
    {  
        double val = .0D, n2;
        int n, s;

        for(n=0; n<matrix.length; n++)
        {
            n2 = (double) (n+1) * (n+1);
            for(s=0; s<matrix[0].length; s++)
            {
                if(Double.compare(matrix[n][s], .0D) != 0)
                {
                    val += matrix[n][s] / n2 / (s+1) / (s+1);
                }
            }
        }
        return val / Sum;        
    }      

    /**
     * The weight is ((n+1)/(s+1))². For a cell at gray 3 and size 1 that is (4/2)² = 4.
     */
    private double SZHGE()
    {
        double val = .0D;
        int n, s;
        double v;

        for(n=0; n<matrix.length; n++)
        {
            for(s=0; s<matrix[0].length; s++)
            {
                if(Double.compare(matrix[n][s], .0D) != 0)
                {
                    v = (double) (n+1) / (s+1);
                    val += matrix[n][s] * v * v;
                }
            }
        }

        return val / Sum;
    }    
    
    /**
     * The weight is the inverse ratio of SZHGE, ((s+1)/(n+1))², so large zones of dark levels
     * dominate.
     */
    private double LZLGE()
    {
        double val = .0D;
        int n, s;
        double v;

        for(n=0; n<matrix.length; n++)
        {
            for(s=0; s<matrix[0].length; s++)
            {
                if(Double.compare(matrix[n][s], .0D) != 0)
                {
                    v = (double) (s+1) / (n+1);
                    val += matrix[n][s] * v * v;
                }
            }
        }

        return val / Sum;
    }    

    /**
     * The weight is (n+1)² (s+1)², the product of the high gray and long zone weights.
     */
    private double LZHGE()
    {
        double val = .0D;
        double n2;
        int n, s;

        for(n=0; n<matrix.length; n++)
        {
            n2 = (double) (n+1) * (n+1);
            for(s=0; s<matrix[0].length; s++)
            {
                if(Double.compare(matrix[n][s], .0D) != 0)
                {
                    val += matrix[n][s] * n2 * (s+1) * (s+1);
                }
            }
        }

        return val / Sum;    
    } 

    /**
     * Each row is totalled first, then the squared totals are summed, so weight spread over many
     * gray levels gives a small value.
     */
    private double GLNU()
    {
        double m, val = .0D;
        int s;

        for(double [] mm : matrix)
        {
            for(m=.0D, s=0; s<mm.length; s++)
            {
                m += mm[s];
            }
            val += m * m;
        }

        return val / Sum;
    }    
    
    /**
     * Like GLNU, but totals each column (one zone size) across all gray rows.
     */
    private double SZNU()
    {
        double m, val = .0D;
        int s;

        for(s=0; s<matrix[0].length; s++)
        {
            m = .0D;
            for(double [] mm : matrix)
            {
                m += mm[s];
            }
            val += m * m;
        }

        return val / Sum;
    }   

    /**
     * Inverse of the mean shifted size. A cell of 2 in column 3 alone gives 2 / (4 * 2) = 0.25.
     */
    private double ZPC()
    {
        double val = .0D;
        int s;

        for(double [] m : matrix)
        {
            for(s=0; s<m.length; s++)
            {
                if(Double.compare(m[s], .0D) != 0)
                {
                    val += (s+1) * m[s];
                }
            }
        }

        return Sum / val;
    }   

    /**
     * Weighted mean of the shifted gray level n+1. Its result is the mean passed to VARGL and
     * ORIE.
     */
    private double BARYGL()
    {
        double mean = .0D;
        int n, s;

        for(n=0; n<matrix.length; n++)
        {
            for(s=0; s<matrix[0].length; s++)
            {
                if(Double.compare(matrix[n][s], .0D) != 0)
                {
                    mean += (n+1) * matrix[n][s];
                }
            }
        }

        return mean / Sum;
    }  

    /**
     * Weighted mean of the shifted size s+1, passed on to VARS and ORIE.
     */
    private double BARYS()
    {
        double mean = .0D;
        int s;

        for(double [] m : matrix)
        {
            for(s=0; s<matrix[0].length; s++)
            {
                if(Double.compare(m[s], .0D) != 0)
                {
                    mean += (s+1) * m[s];
                }
            }
        }

        return mean / Sum;
    }     
    
    /**
     * mean must be the BARYGL result for this same matrix, or the deviations are measured from the
     * wrong centre.
     */
    private double VARGL(double mean)
    {
        double v, val = .0D;
        int n, s;

        for(n=0; n<matrix.length; n++)
        {
            for(s=0; s<matrix[0].length; s++)
            {
                if(Double.compare(matrix[n][s], .0D) != 0)
                {
                    v = (n+1) - mean;
                    val += matrix[n][s] * v * v;
                }
            }
        }
        return Math.sqrt(val / Sum);
    }   

    /**
     * Spread of the shifted sizes around the BARYS mean, using the same weighting as VARGL.
     */
    private double VARS(double mean)
    {
        double v, val = .0D;
        int s;

        for(double [] m : matrix)
        {
            for(s=0; s<m.length; s++)
            {
                if(Double.compare(m[s], .0D) != 0)
                {
                    v = (s+1) - mean;
                    val += m[s] * v * v;
                }
            }
        }
        return Math.sqrt(val / Sum);
    } 
    
    /**
     * bgl and bs are the two means. The variances, covariance and arctangent rule are the same as
     * at the end of ComputeFeaturesFromFZ, so both paths give the same angle for the same data.
     */
    private double ORIE(double bgl, double bs)
    {
        double m11 = .0D;
        double m02 = .0D;
        double m20 = .0D;
        int n, s;
        double m, a, b, c;
        
        for(n=0; n<matrix.length; n++)
        {
            for(s=0; s<matrix[0].length; s++)
            {
                m = matrix[n][s];
                if(Double.compare(m, .0D) != 0)
                {
                    m11 += (double) (n+1) * (s+1) * m;
                    m02 += (double) (n+1) * (n+1) * m;
                    m20 += (double) (s+1) * (s+1) * m;
                }
            }
        }
        a = m20 / Sum - bs * bs;
        b = m11 / Sum - bgl * bs;
        c = m02 / Sum - bgl * bgl;
    
        return Math.atan(2*b/(a-c)) / 2;
    }      
   
    @Override
    public double[] Features() 
    {
        // Returns the field itself, so a later Compute changes the values a caller holds.
        return Features;
    } 
    
    @Override
    public double Feature(int i) 
    {
        // i must be from 0 to 15, in the order of FeaturesNames.
        return Features[i];
    }     
    
    @Override
    public String[] FeaturesNames() 
    {        
        // Each base name gets the current fuzzy range appended. With the defaults, the first one
        // becomes MultiFuzzySZM_SZE_1_5_2.
        String [] names = new String[FeaturesNames.length];
        for(int i=0; i<FeaturesNames.length; i++)
        {
            names[i] = FeaturesNames[i] + "_" + fuzzystart + "_" + fuzzyend + "_" + step;
        }
        glr = null;
        return names;
    }     
    
    /**
     * Must be set before Compute, which reads it to choose between building matrix and collecting
     * zones into a list.
     */
    public void FillMatrix(boolean ToFill)
    {
        FillMatrix = ToFill;
    }
}
