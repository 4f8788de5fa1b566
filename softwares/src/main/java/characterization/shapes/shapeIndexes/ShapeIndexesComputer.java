package characterization.shapes.shapeIndexes;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import measures.Measures2D;
import measures.Measures3D;

/**
 * This class is an UI for the computation of all shape indexes. It can be used as standalone.
 */
public class ShapeIndexesComputer implements ComputableFeatures
{
    /** The array containing every shape index to compute (27 indexes).
     * Index can be excluded from computing. Those not computed will be null.
     */
    public  ShapeIndex[]                    Indexes     = null;
    
    /** List of shape indexes to compute, which are != null in Indexes.
     * Built only at the first call to Compute or getIndexes() method.
     */
    private List<ShapeIndex>                shortlist   = null;
            
    
    public ShapeIndexesComputer()
    {
        Instanciations();
    }
    
    /** Instanciates all ShapeIndex classes.<br>
     * Can be used to avoid the effect of preceding Exclude().
     */
    private void Instanciations()
    {
        Indexes = new ShapeIndex[27];
        Indexes[0] = new BesicovitchSymmetry();
        Indexes[1] = new CircularVariance();
        Indexes[2] = new Circularity();
        Indexes[3] = new ConvexityPerimeter();
        Indexes[4] = new ConvexitySurface();
        Indexes[5] = new Deficit();
        Indexes[6] = new DiameterLengthning();
        Indexes[7] = new GeodesicLengthning();
        Indexes[8] = new InscribedDiskGap();
        Indexes[9] = new Irregularity();
        Indexes[10]= new IsoPerimeterDeficit();
        Indexes[11]= new MainAxisLengthning();
        Indexes[12]= new MortonSpreading();
        Indexes[13]= new RadiusLengthning();
        Indexes[14]= new TiTiCone();
        Indexes[15]= new TiTiCone2();
        Indexes[16]= new TiTiCurvature();
        Indexes[17]= new TiTiCylinder();
        Indexes[18]= new TiTiCylinder2();
        Indexes[19]= new TiTiCylinderRadius();
        Indexes[20]= new TiTiEllipseMainAxis();
        Indexes[21]= new TiTiEllipseRadius();
        Indexes[22]= new TiTiIsoPerimeterDeficit();
        Indexes[23]= new TiTiNcce();
        Indexes[24]= new TiTiParallelogramMainAxis();
        Indexes[25]= new TiTiParallelogramDiameter();
        Indexes[26]= new TiTiSymmetry();
    }
    
    /** Compute all indexes which are not excluded for a 2D object.
     * @param measures measures of the 2D object
     */
    public void ComputeIndexes(Measures2D measures)
    {
        ComputeShortList();
        for (int i = 0; i < shortlist.size(); i++)
            shortlist.get(i).Compute(measures);
    }
    
    /** Compute all indexes which are not excluded for a 3D object.
     * @param measures measures of the 3D object
     */
    public void ComputeIndexes(Measures3D measures)
    {
        ComputeShortList();
        for (int i = 0; i < shortlist.size(); i++)
            shortlist.get(i).Compute(measures);
    }

    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {
        // Only image is used. The mask, ForbiddenValue and nbCPU arguments are ignored.
        ComputeIndexes(new Measures2D(image));
    }

    /** No value is forbidden: Compute ignores it. */
    @Override
    public int ForbiddenValue()
    {
        return 0;
    }
    
    @Override
    public void Compute(DV dv, int nbCPU)
    {
        ComputeIndexes(new Measures3D(dv));
    }

    /** Excludes to compute the corresponding index.<br>
     * The name of an index is the simple name of its class, case insensitive. 
     * @param name Name of the index to not compute. Nothing happens if no index has this name.
     */
    public void DoNotCompute(String name)
    {
        for (int i = 0; i < Indexes.length; i++)
            if (Indexes[i] != null && Indexes[i].getClass().getSimpleName().equalsIgnoreCase(name))
            {
                Exclude(i);
                return;
            }
     }
    
    /** Excludes to compute the corresponding index.<br>
     * The name of an index is the simple name of its class, case insensitive. 
     * @param name Name of the index to not compute. Nothing happens if no index has this name.
     */
    public void Exclude(String name) { DoNotCompute(name); }
    
    /** Excludes to compute the corresponding index number.
     * @param num Index number in the array Indexes.
     */
    public void Exclude(int num)
    {
        // Once the short list has been built, nulling a slot would no longer change what is
        // computed, so it is refused.
        if (shortlist != null)
            throw new IllegalStateException("A computation already took place or a getter was already used."
                                           +"Consequently the lsit of shape indexes to compute is already sealed and cannot be modified.");
        Indexes[num] = null;
    }
    
    /**
     * These bypass the sealed check in Exclude(int), so calling them after the short list exists
     * changes Indexes but not what is computed.
     */
    public void Exclude_2DOnly_ShapeIndexes()
    {
        Indexes[6] = null;
        Indexes[21] = null;
        Indexes[24] = null;
        Indexes[25] = null;
    }
    
    public void Exclude_3DOnly_ShapeIndexes()
    {
        Indexes[14] = null;
        Indexes[15] = null;
        Indexes[17] = null;
        Indexes[18] = null;
        Indexes[19] = null;
    }

    /**
     * Parameter : List of String containing the shape indexes names to exclude from computation.
     *
     * @param parameters
     */
    @Override
    public void Parameters(Object... parameters)
    {
        // Parameters resets every exclusion: Instanciations() rebuilds all 27 indexes before the
        // names are applied.
        if (parameters.length != 1)
            throw new IllegalArgumentException("1 parameter required.");
        //Reinstantiate the list of shape indexes, because by default everything is running except exceptions.
        // If ShapeIndexComputer is called with every shape index excluded (after a previous Parameters call for example)
        // and DoNotCompute(String) is called that nothing will happen because indexes is null.
        Instanciations();
        shortlist = null;
        // The list must hold Strings. Another element type raises ClassCastException when it is
        // read.
        Iterator<String> iter = ((List)parameters[0]).iterator();
        while (iter.hasNext())
            DoNotCompute(iter.next());
    }
    
    
    public void Display()
    {
        ComputeShortList();
        System.out.println("Shape indexes values:");
        for (int i = 0; i < shortlist.size(); i++)
            System.out.println(shortlist.get(i).getClass().getSimpleName() + ": " + shortlist.get(i).LastValue());
    }
    
    /** Returns used indexes. The returned list can be different from all the indexes if Exclude() or any method
     * modifying the list are called.
     * A reference to the inner array of ShapeIndex Indexes[] is returned, so any modification will result in changing
     * the used shape indexes for future computation.
     * @return a reference to the array of those indexes which will be computed.
     */
    public ShapeIndex[]   getIndexes()
    {
        ComputeShortList();
        // toArray into Indexes, which has 27 slots and is never smaller than the list, so the
        // entries are copied into Indexes itself. The first slots get the kept indexes in order,
        // the slot just after them becomes null, and the array that is returned is Indexes.
        return shortlist.toArray(Indexes);
    }
    
    @Override
    public double[]   Features()
    {
        ComputeShortList();
        double[] Values = new double[shortlist.size()];
        for (int i = 0; i < shortlist.size(); i++)
            Values[i] = shortlist.get(i).LastValue();
        return Values;
    }
    
    public double   Feature(String name)
    {
        for (ShapeIndex Indexe : Indexes)
            if (Indexe != null && Indexe.getClass().getSimpleName().equalsIgnoreCase(name))
                return Indexe.LastValue();
        // Only non-excluded indexes are searched, so an excluded name also throws.
        throw new IllegalArgumentException("Shape index name not found.");
    }

    @Override
    public double Feature(int i) { ComputeShortList(); return shortlist.get(i).LastValue(); }

    public int   nbIndexesComputed() 
    { 
        ComputeShortList();
        return shortlist.size(); 
    }

    @Override
    public String[] FeaturesNames()
    {
        ComputeShortList();
        String[] names = new String[shortlist.size()];
        for (int i = 0; i < shortlist.size(); i++)
            names[i] = shortlist.get(i).getClass().getSimpleName();
        return names;
    }
    
    /** Computes the list of indexes which are not excluded.
     * The list of indexes to compute is the short list. The array Indexes is unchanged and the size of
     * shortlist is equal or lower that the size of the initial array.
     * A single call to this method compute the list (set shortlist one for all) and next call have zero cost.
     */
    private void ComputeShortList()
    {
        if (shortlist != null)
            return;
        // Built once, then frozen: Exclude(int) throws after this, so exclusions must come before
        // any compute, getter or Display.
        shortlist = new ArrayList<>(13);
        for (ShapeIndex Indexe : Indexes)
            if (Indexe != null)
                shortlist.add(Indexe);
    }

    /** Kills the computer and free memory.<br>
     * The computer instance is then non functional.
     */
    @Override
    public void Kill()
    {
        // After Kill, Indexes is null, so any later call that reads it throws
        // NullPointerException.
        Arrays.fill(Indexes, null);
        Indexes = null;
        if (shortlist != null)
            shortlist.clear();
    }
    


}
